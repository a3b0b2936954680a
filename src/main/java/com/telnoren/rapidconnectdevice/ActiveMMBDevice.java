/*
 * Tracks a device's network state from status events and, when the network comes up, discovers the
 * local node's endpoints and then each endpoint's clusters, logging what it finds. receiveEvent
 * swaps the reported state into the shared atomic field and notifies registered listeners only
 * when the state changed. Discovery requests go through submit to the dialogue manager, and their
 * futures feed the endpoint consumer, which submits one cluster-list request per endpoint whose
 * results reach the cluster consumer. Listener registration, removal and notification all lock the
 * listener list.
 */
package com.telnoren.rapidconnectdevice;

import com.telnoren.dialoguefactory.NetworkInfo;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueManager;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.DialogueRecord.DialogueStatusEnum;
import com.telnoren.dialogues.events.MMBEventListener;
import com.telnoren.dialogues.events.MMBEventObject;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.rapidconnectdevice.zigbee.ZigBeeDiscoveryBuilder;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusResponse;
import com.telnoren.serial.types.NetworkStateEnum;
import com.telnoren.serial.types.NetworkStateEnum.ConcreteNetworkStateEnum;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public abstract class ActiveMMBDevice extends MMBDevice implements MMBEventListener {

    /**
     * Holds the last reported state; it starts as the value built from 0xFE, so the first event is
     * compared against that instead of null.
     */
    public final AtomicReference<NetworkStateEnum> networkStatus = new AtomicReference<>(new NetworkStateEnum((byte)0xFE));
    /**
     * Guarded by its own monitor in every method that touches it.
     */
    private final Collection<Consumer<NetworkInfo>> networkStateListenerList = new LinkedList<>();
    public final LocalDiscoveryBuilder localZigBeeDiscoveryManager;
    public final DiscoveryBuilder remoteDiscoveryManager;
    protected final DialogueManager dialogueManager;

    public ActiveMMBDevice(DeviceConnection connection, NodeDescriptor nodeDescriptor, DialogueManager manager) {
        super(connection, nodeDescriptor);
        localZigBeeDiscoveryManager = new LocalDiscoveryBuilder(this);
        remoteDiscoveryManager = new ZigBeeDiscoveryBuilder(this);
        dialogueManager = manager;
    }

    public void addNetworkStateListener(Consumer<NetworkInfo> listener) {
        synchronized (networkStateListenerList) {
            // A listener already present by equals is refused, so one change never reaches it
            // twice.
            if (networkStateListenerList.contains(listener)) {
                LOG.warn("Duplicate NetworkState Listener rejected. {}", listener);
                return;
            }
            networkStateListenerList.add(listener);
        }
    }
    
    public void removeNetworkStateListener(Consumer<NetworkInfo> listener) {
        synchronized (networkStateListenerList) {
            if (networkStateListenerList.remove(listener)) {
                LOG.debug("Removed network state listener. {}", listener);
            } else {
                LOG.warn("Tried to remove non existant network state listener. {}", listener);
            }
        }
    }
    
    protected final void triggerNetworkStateListeners(NetworkInfo info) {
        synchronized (networkStateListenerList) {
            // Iterating a copy lets a listener add or remove listeners from inside accept, since
            // the lock is reentrant, without disturbing the loop; other threads registering wait
            // until every listener has run.
            for (Consumer<NetworkInfo> listener : new LinkedList<>(networkStateListenerList)) {
                listener.accept(info);
            }
        }
    }
    
    @Override
    public void receiveEvent(MMBEventObject obj) {
        // Every event is assumed to carry a network status response; any other payload fails this
        // cast.
        RHANetworkStatusResponse present = (RHANetworkStatusResponse) obj.eventObj;
        // getAndSet reads and replaces in one atomic step, so two concurrent events cannot both
        // see the same previous state.
        NetworkStateEnum previous = networkStatus.getAndSet(present.getNetworkState());
        LOG.debug("{}, network status event {}.", present.getNetworkState());
        if (!present.getNetworkState().equals(previous)) {
            // Permit-join is reported as open when its time is above zero, for example a time of
            // 60 gives true with 60, while 0 gives false with 0.
            NetworkInfo info = new NetworkInfo(present.getChannel().getValue(),
                            present.getShortPANID().getValue(),
                            present.getNetworkState(),
                            present.getPermitJoinTime().getValue() > 0,
                            present.getExtendedPANID().getValue(),
                            present.getPermitJoinTime().getValue());
            triggerNetworkStateListeners(info);
        }

        //on change from not up to connected/network up state.
        if (previous.getValue() != ConcreteNetworkStateEnum.NETWORK_UP.getCode()
                && present.getNetworkState().getValue() == ConcreteNetworkStateEnum.NETWORK_UP.getCode()) {
            //discover the local node's endpoints.
            DefaultRecordCallback<DiscoverEndpointListRecord> dAEC = (rec) -> {
            };
            // The consumer runs when the dialogue's future completes normally; an exceptional
            // completion skips it.
            submit(localZigBeeDiscoveryManager.discoverEndpointList(present.getNodeID(), dAEC))
                    .thenAccept(this::localDiscoverEndpointListConsumer);
        }
    }
    
    public final void localDiscoverEndpointListConsumer(DiscoverEndpointListRecord record) {
        // Only a successful endpoint discovery fans out into cluster discovery; any other status
        // is just logged.
        if (record.status == DialogueStatusEnum.SUCCESS) {
            StringBuffer buf = new StringBuffer();
            buf.append("Discovered on node ").append(record.nodeDescriptor.toString()).append(" endpoints ");
            for (SimpleDescriptor sD : record.nodeDescriptor.getSimpleDescriptors()) {
                buf.append(" ").append(sD.endpointId.toString());
            }
            LOG.info(buf.toString());
            // Each endpoint gets its own cluster-list request, submitted back to back without
            // waiting for earlier ones to finish.
            for (SimpleDescriptor sD : record.nodeDescriptor.getSimpleDescriptors()) {
                DefaultRecordCallback<DiscoverClusterListRecord> dSDC = (rec) -> {
                };
                submit(localZigBeeDiscoveryManager.discoverClusterList(record.nodeDescriptor.getID(), sD.endpointId, dSDC))
                        .thenAccept(this::localDiscoverClusterListConsumer);
            }
        } else {
            LOG.info("Discovery of Endpoints for Nodes {} Failed. Status: {}", record.nodeDescriptor.getName(), record.status.toString());
        }
    }

    public final void localDiscoverClusterListConsumer(DiscoverClusterListRecord record) {
        if (record.status == DialogueStatusEnum.SUCCESS) {
            StringBuffer buf = new StringBuffer();
            buf.append("Discovered on node ").append(record.simpleDescriptor.nodeDescriptor.toString()).append(" endpoint ").append(record.simpleDescriptor.endpointId.toString());
            buf.append(" Server Clusters");
            // Argument 1 selects the server clusters and 0 the client clusters, matching the
            // labels in the log line.
            for (ClusterDescriptor cD : record.simpleDescriptor.getClusterDescriptors(1)) {
                buf.append(" ").append(cD.clusterId.toString());
            }
            buf.append(" Client Clusters");
            for (ClusterDescriptor cD : record.simpleDescriptor.getClusterDescriptors(0)) {
                buf.append(" ").append(cD.clusterId.toString());
            }
            LOG.info(buf.toString());
        } else {
            LOG.info("Failed Discover Cluster List For Node {} Endpoint {} Status: {}", record.simpleDescriptor.nodeDescriptor, record.simpleDescriptor.endpointId, record.status);
        }
    }

    /**
     * Every discovery request in this class passes through here to the dialogue manager, whose
     * future completes with the finished record.
     */
    protected <U extends DialogueRecord> CompletableFuture<U> submit(U record) {
        return dialogueManager.submit(record);
    }

}
