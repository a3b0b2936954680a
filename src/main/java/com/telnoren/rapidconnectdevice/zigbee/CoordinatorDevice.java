/*
 * Acts as the coordinator node. It listens for network status responses and tracks the network
 * state. When the state first reaches NETWORK_UP it discovers its own endpoints and starts remote
 * node discovery. As the device table reports added nodes, it queues manufacturer code, endpoint
 * and, for coordinators and routers, node discovery for each one. An endpoint list result triggers
 * a cluster list query per endpoint still lacking server clusters. The four callbacks mostly log
 * results and are shared by every submitted dialogue.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialoguefactory.NetworkInfo;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueManager;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.events.MMBEventListener;
import com.telnoren.dialogues.events.MMBEventObject;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.DeviceTable;
import com.telnoren.rapidconnectdevice.DiscoverClusterListRecord;
import com.telnoren.rapidconnectdevice.DiscoverEndpointListRecord;
import com.telnoren.rapidconnectdevice.DiscoverManufacturerCodeRecord;
import com.telnoren.rapidconnectdevice.DiscoverNodesRecord;
import com.telnoren.rapidconnectdevice.NodeDescriptor;
import com.telnoren.rapidconnectdevice.NodeDescriptorSupplier;
import com.telnoren.rapidconnectdevice.RoutingMMBDevice;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusRequest;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusResponse;
import com.telnoren.serial.types.DeviceTypeEnum;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NetworkStateEnum;
import com.telnoren.serial.types.NodeId;

import java.util.HashMap;
import java.util.Optional;

public class CoordinatorDevice extends RoutingMMBDevice implements MMBEventListener, DeviceTable.DeviceDataUpdateListener {
       
    private final DefaultRecordCallback<DiscoverNodesRecord> discoverNodesCallback;
    private final DefaultRecordCallback<DiscoverEndpointListRecord> discoverActiveEndpointsCallback;
    private final DefaultRecordCallback<DiscoverClusterListRecord> discoverSimpleDescriptorCallback;
    private final DefaultRecordCallback<DiscoverManufacturerCodeRecord> discoverManufacturerCodeCallback;

    /**
     * The device subscribes to network status responses before the request is sent, so the first
     * response already reaches receiveEvent.
     */
    public static CoordinatorDevice createNewCoordinatorDevice(DeviceConnectionInfo portInfo, DialogueManager dialogueManager) {
        CoordinatorDevice device = new CoordinatorDevice(portInfo, new ZigBeeNodeDescriptor(portInfo.moduleInfoResponse.getEUI64()), dialogueManager);
        portInfo.eventSupplier.addPassiveEventListener(RHANetworkStatusResponse.class, device);
        portInfo.eventSupplier.sourceAction(new RHANetworkStatusRequest());
        return device;
    }

    private CoordinatorDevice(DeviceConnectionInfo connectionInfo, ZigBeeNodeDescriptor nodeDescriptor, DialogueManager dialogueManager) {
        // The connection's event supplier must be a DeviceConnection, or this cast throws
        // ClassCastException.
        super((DeviceConnection)connectionInfo.eventSupplier, nodeDescriptor, dialogueManager);
        moduleInfo = connectionInfo.moduleInfoResponse;
        // Maps an ID type to a descriptor factory, so the device table can build a
        // ZigBeeNodeDescriptor from either a NodeId or an IEEEAddress.
        HashMap<Class, NodeDescriptorSupplier> supplier = new HashMap<>();
        NodeDescriptorSupplier<NodeId> supplierFromInet = ZigBeeNodeDescriptor::new;
        supplier.put(NodeId.class, supplierFromInet);
        NodeDescriptorSupplier<IEEEAddress> supplierFromByte = ZigBeeNodeDescriptor::new;
        supplier.put(IEEEAddress.class, supplierFromByte);
        // This device is passed in two argument positions; the class itself implements
        // DeviceTable.DeviceDataUpdateListener, whose deviceDataUpdate below reacts to node
        // changes.
        deviceTable = ZigBeeDeviceTable.createNewDeviceTable(this, this, supplier, true);
        
        //Callback for the individual Discover Cluster List during Discover Active Endpoint List
        discoverSimpleDescriptorCallback = record -> {
            if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                StringBuffer buf = new StringBuffer();
                buf.append("Discovered on node ");
                buf.append(record.simpleDescriptor.nodeDescriptor.getName());
                buf.append(" endpoint ");
                buf.append(record.simpleDescriptor.endpointId.toString());
                buf.append(" Server Clusters");

                // 1 selects the server clusters, 0 the client clusters
                for (ClusterDescriptor cD : record.simpleDescriptor.getClusterDescriptors(1)) {
                    buf.append(" ");
                    buf.append(cD.clusterId.toString());
                }
                buf.append(" Client Clusters");
                for (ClusterDescriptor cD : record.simpleDescriptor.getClusterDescriptors(0)) {
                    buf.append(" ");
                    buf.append(cD.clusterId.toString());
                }
                LOG.info(buf.toString());
            } else {
                // Failures are only logged; no retry is queued.
                LOG.error("Failed Discover Cluster List For Node {} Endpoint {} Status: {}", record.simpleDescriptor.nodeDescriptor.getID().toString(), record.simpleDescriptor.endpointId.toString(), record.status.toString());
            }
        };
        
        // On success, logs every endpoint of the node, then asks for the cluster list of each
        // endpoint that still needs one.
        discoverActiveEndpointsCallback = record -> {           
            if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                StringBuffer buf = new StringBuffer();
                buf.append("Discovered node ");
                buf.append(record.nodeDescriptor.getName());
                buf.append(" endpoints ");
                for (SimpleDescriptor sD : record.nodeDescriptor.getSimpleDescriptors()) {
                    buf.append(" ");
                    buf.append(sD.endpointId.toString());
                }
                
                LOG.info(buf.toString());
                for (SimpleDescriptor sD : record.nodeDescriptor.getSimpleDescriptors()) {
                    // The table is consulted for each endpoint. A query goes out if the node is
                    // not in the table, has no simple descriptors, or has no server clusters
                    // recorded for that endpoint, so endpoints with known server clusters are
                    // skipped.
                    Optional<NodeDescriptor> nDOpt = deviceTable.getNodeDescriptorIfExists(record.nodeDescriptor.getID());                    
                    SimpleDescriptor existingSD = nDOpt.isPresent() ? nDOpt.get().getSimpleDescriptor(sD.endpointId.getValue()) : null;
                    if (!nDOpt.isPresent() || nDOpt.get().getSimpleDescriptors().size() == 0 || existingSD.getClusterDescriptors(1).isEmpty()) {
                        submit(remoteDiscoveryManager.discoverClusterList(record.nodeDescriptor.getID(), sD.endpointId, discoverSimpleDescriptorCallback));
                    }
                }
            } else {
                LOG.error("Discovery of Endpoints for Nodes {} Failed. Status: {}", record.nodeDescriptor.getName(), record.status.toString());
            }
        };

        // Only logs the discovered node IDs; the queries for those nodes come from
        // deviceDataUpdate when the table reports each node as added.
        discoverNodesCallback = record -> {
            if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                StringBuffer buf = new StringBuffer();
                buf.append("Discovered nodes ");
                for (NodeId node : record.getNodeIdList()) {
                    buf.append(" ");
                    buf.append(node.toString());
                }
                LOG.info(buf.toString());
            } else {
                LOG.error("Discovery of Nodes Failed. Record Status: {}", record.status);
            }
        };

        // A failed manufacturer code lookup is silently ignored, with no log entry.
        discoverManufacturerCodeCallback = record -> {
            if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                StringBuffer buf = new StringBuffer();
                buf.append("Discovered Manufacturer Code On Node ");
                buf.append(SerialUtil.toHexString(record.nodeId.getBytes()));
                buf.append(" Manufacturer Code: ");
                buf.append(SerialUtil.toHexString(record.manufacturerCode.getBytes(), false, false));
                LOG.info(buf.toString());
            }
        };       
    }

    @Override
    public void receiveEvent(MMBEventObject obj) {
        // Assumes only RHANetworkStatusResponse events arrive, which holds because the factory
        // registers this device for that class alone.
        RHANetworkStatusResponse present = (RHANetworkStatusResponse) obj.eventObj;
        // getAndSet swaps in the new state and returns the old one in one step, so the change and
        // transition checks below compare against the value it replaced.
        NetworkStateEnum previous = networkStatus.getAndSet(present.getNetworkState());
        LOG.debug("{}, network status event {} to {}.", this, previous, present.getNetworkState());
        // Listeners are notified only when the state changes, not on every repeated status
        // response.
        if (!present.getNetworkState().equals(previous)) {
            // Permit join is flagged as open whenever the permit join time is above zero; for
            // example, 0 gives false and 60 gives true, while the raw time is also passed along.
            NetworkInfo info = new NetworkInfo(present.getChannel().getValue(), present.getShortPANID().getValue(), present.getNetworkState(), present.getPermitJoinTime().getValue() > 0,
                    present.getExtendedPANID().getValue(), present.getPermitJoinTime().getValue());
            triggerNetworkStateListeners(info);
        }
        // Fires only on the transition into NETWORK_UP, so later UP responses do not restart
        // discovery. Local endpoint discovery starts from the coordinator's own node ID, and
        // remote node discovery starts at index 0.
        if (previous.getValue() != NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode()
                && present.getNetworkState().getValue() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode()) {
            submit(localZigBeeDiscoveryManager.discoverEndpointList(present.getNodeID(), discoverActiveEndpointsCallback))
                    .thenAccept(this::localDiscoverEndpointListConsumer);
            submit(remoteDiscoveryManager.discoverNodes(present.getNodeID(), 0, discoverNodesCallback));
        }
    }

    @Override
    public void deviceDataUpdate(NodeDescriptor newNodeDescriptor, DeviceTable.DeviceDataUpdateEnum update
    ) {
        // The update concerns this coordinator if its node ID or IEEE address matches the new
        // descriptor's.
        Optional<NodeId> localNodeId = nodeDescriptor.getID(NodeId.class);
        Optional<IEEEAddress> localAddress = nodeDescriptor.getID(IEEEAddress.class);
        Optional<NodeId> newNodeId = newNodeDescriptor.getID(NodeId.class);
        LOG.debug("Local ND {}, IE {}  -- New {} -- update {}", localNodeId, localAddress, newNodeId, update);
        // The isPresent checks are needed because two empty Optionals are equal, which would
        // otherwise match any descriptor lacking that ID.
        if ((localNodeId.isPresent() && localNodeId.equals(newNodeId))
                || (localAddress.isPresent() && localAddress.equals(newNodeDescriptor.getID(IEEEAddress.class)))) {
            // For this device all three known updates are ignored, and any other update value
            // throws.
            switch (update) {
                case NODE_ADD:
                    break;
                case NODE_REMOVE:
                    break;
                case NODE_UPDATE:
                    break;
                default:
                    throw new UnsupportedOperationException("Not supported yet.");
            }
        } else {
            switch (update) {
                case NODE_ADD:
                    // Discovery of a newly added node runs only while the network is up, and only
                    // if the descriptor carries a NodeId.
                    if (networkStatus.get().getValue() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode()) {
                        newNodeDescriptor.getID(NodeId.class).ifPresent(nodeID -> {
                            submit(remoteDiscoveryManager.discoverManufacturerCode(nodeID, discoverManufacturerCodeCallback));
                            submit(remoteDiscoveryManager.discoverEndpointList(nodeID, discoverActiveEndpointsCallback));
                            // Node discovery, starting at index 0, is also queued when the device
                            // type is coordinator or router; a null device type skips it.
                            if(newNodeDescriptor.getDeviceType() != null && ((newNodeDescriptor.getDeviceType().getCode() == DeviceTypeEnum.ConcreteDeviceTypeEnum.COORDINATOR.getCode()) || (newNodeDescriptor.getDeviceType().getCode() == DeviceTypeEnum.ConcreteDeviceTypeEnum.ROUTER.getCode()))) {
                                submit(remoteDiscoveryManager.discoverNodes(nodeID, 0, discoverNodesCallback));
                            }
                        });
                    }
                    break;
                case NODE_REMOVE:
                    break;
                case NODE_UPDATE:
                    break;
                default:
                    throw new UnsupportedOperationException("Not supported yet.");
            }
        }
    }


    
}
