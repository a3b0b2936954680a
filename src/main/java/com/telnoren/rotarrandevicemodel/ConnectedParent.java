/*
 * Models the locally attached device and the remote parents found in its device table. The private
 * constructor picks the local device class by type code and registers this object for device
 * table, endpoint and network state events. It then builds the command builder and registers the
 * network functions; createConnectedParent runs that constructor and then starts endpoint
 * discovery. Device table events for nodes other than the local one create or release RemoteParent
 * entries, keyed by EUI64 string, and notify supply listeners. Endpoint events create or remove
 * device models keyed by endpoint id. releaseResources drains the map and gives back the
 * connection access taken in the constructor.
 */
package com.telnoren.rotarrandevicemodel;

import com.telnoren.dialoguefactory.NetworkInfo;
import com.telnoren.dialogues.DialogueManager;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.exceptions.EventSupplierException;
import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import com.telnoren.rapidconnectdevice.ActiveMMBDevice;
import com.telnoren.rapidconnectdevice.DeviceTable;
import com.telnoren.rapidconnectdevice.DiscoverEndpointListRecord;
import com.telnoren.rapidconnectdevice.DiscoverEui64Record;
import com.telnoren.rapidconnectdevice.NodeDescriptor;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.rapidconnectdevice.zigbee.CoordinatorDevice;
import com.telnoren.rapidconnectdevice.zigbee.EndDevice;
import com.telnoren.rapidconnectdevice.zigbee.GenericMMBDevice;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.zigbee.function.AddInstallCodeFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ClearInstallCodesFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.DiscoverDevicesFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.LatencyRequestFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.NetworkFormEZModeFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.NetworkFormFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.NetworkJoinFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.NetworkLeaveFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.NetworkOpenPermitJoinFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.NetworkScanFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.NetworkStatusFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.NetworkSteeringFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ReadSecurityPolicyFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.WriteSecurityPolicyFunction;
import com.telnoren.serial.types.DeviceTypeEnum;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NetworkStateEnum;
import com.telnoren.serial.types.NodeId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A connected parent is the locally connected device (coordinator, router or end device)
 * that tracks the remote parents found in its device table.
 * <p>
 * The functions on a ConnectedParent pertain to the parent device such as network status,
 * form, join, leave and scan.
 */
public class ConnectedParent extends ParentDevice implements
        DeviceTable.DeviceDataUpdateListener {

    /**
     * Chosen once in the constructor by concrete device type; every network function and discovery
     * call goes through its connection and managers.
     */
    public final ActiveMMBDevice localDevice;
    /**
     * Keyed by the IEEE address string of each remote node; its monitor also covers the listener
     * notifications sent on add and remove.
     */
    private final Map<String, RemoteParent> remoteParentMap;
    /**
     * Guarded by its own monitor; while a notification is sent from the map code, both locks are
     * held, taken map first, then set.
     */
    private final Set<ParentDeviceSupplyListener> parentSupplyListenerSet;
    /**
     * One builder instance is shared by every network function registered in addNetworkFunctions.
     */
    protected final ZigbeeNetworkBuilder networkBuilder = new ZigbeeNetworkBuilder();
    protected final ZigbeeCommandBuilder commandBuilder;

    /**
     * Create a new connected parent and start discovery of its local endpoints.
     *
     * @return the newly created connected parent.
     * @throws com.telnoren.dialogues.exceptions.EventSupplierException
     */
    public static ConnectedParent createConnectedParent(
            DeviceModelTable dMT,
            DeviceConnectionInfo connectionInfo,
            DeviceTypeEnum concreteType,
            Consumer<Collection<DeviceModel>> discoverDeviceCallback,
            DialogueManager dM
    ) throws EventSupplierException {

        // Discovery runs only after construction, because it uses localDevice and its node
        // descriptor, which the constructor sets up.
        ConnectedParent connectedParent = new ConnectedParent(dMT, connectionInfo, concreteType, dM);
        connectedParent.discoverDevices(discoverDeviceCallback);

        return connectedParent;
    }

    private ConnectedParent(
            DeviceModelTable dMT,
            DeviceConnectionInfo connectionInfo,
            DeviceTypeEnum concreteType,
            DialogueManager dM) throws EventSupplierException {
        // The parent's identity is the EUI64 reported in the connection's module info response.
        super(dMT, dM, connectionInfo.moduleInfoResponse.getEUI64());
        remoteParentMap = new HashMap<>();
        parentSupplyListenerSet = new HashSet<>();
        // Takes access to the event supplier; releaseResources gives it back with releaseAccess,
        // so each constructed parent must eventually be released.
        connectionInfo.eventSupplier.acquireAccess();

        // Types are matched by numeric code; any code other than coordinator, router or end device
        // falls through to the generic device after a warning.
        if (DeviceTypeEnum.ConcreteDeviceTypeEnum.COORDINATOR.getCode() == concreteType.getCode()) {
            CoordinatorDevice coordinatorDevice = CoordinatorDevice.createNewCoordinatorDevice(connectionInfo, dM);
            coordinatorDevice.deviceTable.addListener(this);
            localDevice = coordinatorDevice;
        } else if (DeviceTypeEnum.ConcreteDeviceTypeEnum.ROUTER.getCode() == concreteType.getCode()) {
            GenericMMBDevice mmbGenericDevice = GenericMMBDevice.createNewGenericMMBDevice(connectionInfo, dM);
            mmbGenericDevice.deviceTable.addListener(this);
            localDevice = mmbGenericDevice;
        } else if (DeviceTypeEnum.ConcreteDeviceTypeEnum.END_DEVICE.getCode() == concreteType.getCode()) {
            EndDevice mmbEndDevice = EndDevice.createDevice(connectionInfo, dM);
            mmbEndDevice.deviceTable.addListener(this);
            localDevice = mmbEndDevice;
        } else {
            LOG.warn("Not ready for sleepy end devices yet.");
            GenericMMBDevice mmbGenericDevice = GenericMMBDevice.createNewGenericMMBDevice(connectionInfo, dM);
            mmbGenericDevice.deviceTable.addListener(this);
            localDevice = mmbGenericDevice;
        }
        // These registrations need localDevice assigned, so they come after the type selection.
        localDevice.addNetworkStateListener(this::_networkStateHandler);
        localDevice.nodeDescriptor.addEndpointUpdateListener(this);
        // Built from localDevice, so it cannot be created earlier in the constructor.
        commandBuilder = new ZigbeeCommandBuilder(localDevice);
        addNetworkFunctions();
    }

    /**
     * A listener already in the set, by equals and hashCode, is not added again and only an error
     * is logged.
     */
    public void addRemoteParentListener(ParentDeviceSupplyListener fL) {
        synchronized (parentSupplyListenerSet) {
            if (!parentSupplyListenerSet.add(fL)) {
                LOG.error("Attempted to add duplicate listener {}.", fL);
            }
        }
    }

    /**
     * Removing an unknown listener changes nothing and logs an error.
     */
    public void removeRemoteParentlListener(ParentDeviceSupplyListener fL) {
        synchronized (parentSupplyListenerSet) {
            if (parentSupplyListenerSet.remove(fL)) {
                LOG.trace("{} removed device model listener {}.", this, fL);
            } else {
                LOG.error("{} attempted remove of nonexistant listener {}.", this, fL);
            }
        }
    }

    /**
     * Listeners run synchronously on the caller's thread while the set is locked and being
     * iterated, so a callback must not add or remove supply listeners.
     */
    private void _triggerRemoteParentListeners(RemoteParent rP, ParentDeviceSupplyListener.RemoteParentSupplyEnum up) {

        synchronized (parentSupplyListenerSet) {
            for (ParentDeviceSupplyListener fListener : parentSupplyListenerSet) {
                fListener.remoteParentSupplyEvent(rP, up);
            }
        }
    }

    /**
     * The pathway to add a RemoteParent.
     */
    private void addRemoteParent(String key, RemoteParent parent) {
        
        // A duplicate key keeps the existing entry, logs an error and sends no ADD event;
        // listeners are only told about entries actually stored.
        synchronized (remoteParentMap) {
            if (remoteParentMap.containsKey(key)) {
                LOG.error("Failed to add RemoteParent {}. RemoteParent with corresponding key {} already exists.", parent, key);
                return;
            } else {
                remoteParentMap.put(key, parent);
            }
            
            _triggerRemoteParentListeners(parent, ParentDeviceSupplyListener.RemoteParentSupplyEnum.ADD);
        }
    }

    /**
     * The pathway to remove a RemoteParent.
     */
    private void removeRemoteParent(String key) {
        
        // Listeners get the REMOVE event before release is called, so they still see the parent in
        // its unreleased state; a missing key only logs a warning.
        synchronized (remoteParentMap) {
            RemoteParent remoteParent = remoteParentMap.remove(key);
            if (remoteParent == null) {
                LOG.warn("{} attempted remove of nonexistant RemoteParent {}", this, key);
                return;
            } else {
                _triggerRemoteParentListeners(remoteParent, ParentDeviceSupplyListener.RemoteParentSupplyEnum.REMOVE);
                remoteParent.release();
            }
        }
    }

    /**
     * Get an optional remote parent.
     *
     * @return corresponding remote parent, or empty optional.
     */
    private Optional<RemoteParent> getRemoteParent(String key) {
        // A miss is logged as a warning and returned as an empty Optional rather than null.
        synchronized (remoteParentMap) {
            RemoteParent rP = remoteParentMap.get(key);
            if (rP == null) {
                LOG.warn("{} attempted get of nonexistant RemoteParent {}.", this, key);
            }
            return Optional.ofNullable(rP);
        }
    }

    /**
     * Submits an endpoint-list discovery for the local node; on SUCCESS the callback receives the
     * current device models, and on any other status it receives an empty list.
     */
    private void discoverDevices(Consumer<Collection<DeviceModel>> deviceDiscoveryCallback) {
        LOG.trace("ConnectedParent {} discovering local devices.", mEui64);

        DiscoverEndpointListRecord dELRecord = localDevice.localZigBeeDiscoveryManager.discoverEndpointList(
                localDevice.nodeDescriptor.getID(),
                elRecord -> {
                    if (elRecord.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                        deviceDiscoveryCallback.accept(getDeviceModels());
                    }
                    else {
                        deviceDiscoveryCallback.accept(Collections.emptyList());
                    }
                });
        dialogueManager.submit(dELRecord);
    }

    /**
     * Returns the first model flagged isPrimaryModel in the iteration order of getDeviceModels, or
     * empty if none is flagged.
     */
    public Optional<DeviceModel> getPrimaryDeviceModel() {
        Collection<DeviceModel> list = getDeviceModels();
        Iterator<DeviceModel> iter = list.iterator();
        while (iter.hasNext()) {
            DeviceModel m = iter.next();
            if (m.isPrimaryModel) {
                return Optional.of(m);
            }
        }
        return Optional.empty();
    }

    /**
     * Releases all remote parents and the access to the local device connection.
     */
    @Override
    protected void releaseResources() {
        // Entries are removed through the iterator, which is the way a HashMap can be emptied
        // while iterating; each then gets the same REMOVE-then-release sequence as
        // removeRemoteParent.
        synchronized (remoteParentMap) {
            Iterator<RemoteParent> parentIter = remoteParentMap.values().iterator();
            while (parentIter.hasNext()) {
                RemoteParent rP = parentIter.next();
                parentIter.remove();
                _triggerRemoteParentListeners(rP, ParentDeviceSupplyListener.RemoteParentSupplyEnum.REMOVE);
                rP.release();
            }
        }
        // Releases the access acquired in the constructor; a failure is logged and not rethrown,
        // so the release of remote parents above still stands.
        try {
            localDevice.connection.releaseAccess();
        } catch (EventSupplierException e) {
            LOG.error(null, e);
        }
    }

    /**
     * Events about the local node itself are skipped through matchNodeDescriptor; other nodes are
     * handled by their IEEE address string, the same key used in remoteParentMap.
     */
    @Override
    public void deviceDataUpdate(NodeDescriptor nD, DeviceTable.DeviceDataUpdateEnum updateAction) {
        LOG.trace("DeviceDataUpdate Node {}, status {}", nD.getID(), updateAction);
        switch (updateAction) {
            case NODE_UPDATE: {

                if (!matchNodeDescriptor(nD)) {
                    // The descriptor must carry an IEEE address, as Optional.get throws
                    // NoSuchElementException otherwise; when the parent exists nothing further
                    // happens, and only its absence is logged.
                    Optional<RemoteParent> remoteParentOpt = getRemoteParent(nD.getID(IEEEAddress.class).get().toString());
                    if (remoteParentOpt.isPresent()) {
                    } else {
                        LOG.error("{} node data update error, RemoteParent did not exist.", this);
                    }
                }
                break;
            }
            case NODE_ADD:
                if (!matchNodeDescriptor(nD)) {
                    // With a known EUI64 a RemoteParent is created and stored; without one, an
                    // EUI64 discovery is submitted whose callback only logs the result, so no
                    // RemoteParent is added on that path.
                    Optional<IEEEAddress> optEui64 = nD.getID(IEEEAddress.class);
                    if (optEui64.isPresent()) {
                        LOG.trace("Adding Node {}.", optEui64.get());
                        RemoteParent remoteParent = RemoteParent.createRemoteParent(this, optEui64.get(), nD, dialogueManager);
                        addRemoteParent(optEui64.get().toString(), remoteParent);
                    } else {
                        LOG.trace("Found Node {}, but getting EUI64.", nD.getID());
                        DiscoverEui64Record dERecord = localDevice.remoteDiscoveryManager.buildDiscoverEui64(nD.getID(NodeId.class).get(), dERec -> {
                            LOG.debug("Node ID {} has EUI64 {}.", nD.getID(NodeId.class), dERec.getEui64());
                        });
                        dialogueManager.submit(dERecord);
                    }
                }
                break;
            case NODE_REMOVE:
                if (!matchNodeDescriptor(nD)) {
                    // The removed node must also carry an IEEE address for the lookup key to be
                    // built.
                    LOG.debug("Removing Node {}", nD.getID(IEEEAddress.class).get());
                    removeRemoteParent(nD.getID(IEEEAddress.class).get().toString());
                }
                break;
            default:
                // Any update action beyond the three handled ones throws.
                throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Device models are keyed by the endpoint id's string form; UPDATE only checks that the model
     * exists, ADD creates and stores one, and REMOVE deletes it.
     */
    @Override
    public void endpointDataUpdate(SimpleDescriptor sD, NodeDescriptor.EndpointUpdateEnum updateType) {
        LOG.trace("{} endpoint {} data update {}.", this, sD, updateType);
        switch (updateType) {
            case UPDATE:
                Optional<DeviceModel> deviceModelOpt = getDeviceModel(sD.endpointId.toString());
                if (deviceModelOpt.isPresent()) {
                } else {
                    LOG.error("{} endpoint data update error, DeviceModel did not exist.", this);
                }
                break;
            case ADD:
                DeviceModel deviceModel = RapidConnectSerialDeviceModel.createDeviceModel(this, sD);
                addDeviceModel(sD.endpointId.toString(), deviceModel);
                break;
            case REMOVE:
                removeDeviceModel(sD.endpointId.toString());
                break;
            default:
                throw new IllegalArgumentException(
                        String.format("%s endpointDataUpdate passed invalid argument %s", this.getClass().getSimpleName(), updateType.toString()));
        }
    }

    /**
     * Check whether the given node is the local device.
     *
     * @return true if they match.
     */
    private boolean matchNodeDescriptor(NodeDescriptor nD) {
        LOG.trace("Check if IDs match local {} new {}", localDevice.nodeDescriptor.getID().toString(), nD.getID().toString());
        // Compares the string forms of both descriptors' IDs, so two IDs with equal text count as
        // the same node.
        return localDevice.nodeDescriptor.getID().toString().equals(nD.getID().toString());
    }

    // Offers device discovery only while the network is up.
    private void _networkStateHandler(NetworkInfo networkInfo) {
        // Only NETWORK_DOWN and NETWORK_UP change the function set; other states are just logged.
        byte stateCode = networkInfo.getNetworkState().getCode();
        if (stateCode == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_DOWN.getCode()) {
            // Removes the function registered under this exact name, which takes away discovery
            // while the network is down.
            removeFunction("Discover Devices");
        }
        else if (stateCode == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode() ) {
            // Assumes the local descriptor has a NodeId once the network is up; Optional.get
            // throws if it does not.
            NodeId nodeID = localDevice.nodeDescriptor.getID(NodeId.class).get();
            addFunction(new DiscoverDevicesFunction(nodeID, localDevice.remoteDiscoveryManager));
        }
        LOG.debug("ConnectedParent {} handling Network {} state.", getID(), networkInfo.getNetworkState());
    }

    /**
     * Registers twelve network functions that share networkBuilder and the local connection, then
     * adds the latency function separately.
     */
    private void addNetworkFunctions() {
        NetworkStatusFunction networkStatusFunction = new NetworkStatusFunction( networkBuilder, localDevice.connection );
        NetworkFormFunction networkFormF = new NetworkFormFunction( networkBuilder, localDevice.connection );
        NetworkFormEZModeFunction networkFormEZModeF = new NetworkFormEZModeFunction( networkBuilder, localDevice.connection );
        NetworkJoinFunction networkJoinF = new NetworkJoinFunction( networkBuilder, localDevice.connection );
        NetworkLeaveFunction networkLeaveF = new NetworkLeaveFunction( networkBuilder, localDevice.connection );
        NetworkScanFunction networkScanF = new NetworkScanFunction( networkBuilder, localDevice.connection );
        NetworkOpenPermitJoinFunction networkPermitJoinF = new NetworkOpenPermitJoinFunction( networkBuilder, localDevice.connection );
        NetworkSteeringFunction networkSteeringF = new NetworkSteeringFunction( networkBuilder, localDevice.connection );
        ReadSecurityPolicyFunction readSecurityPolicyF = new ReadSecurityPolicyFunction(networkBuilder, localDevice.connection);
        WriteSecurityPolicyFunction writeSecurityPolicyF = new WriteSecurityPolicyFunction(networkBuilder, localDevice.connection);
        ClearInstallCodesFunction clearInstallCodesF = new ClearInstallCodesFunction(networkBuilder, localDevice.connection);
        AddInstallCodeFunction addInstallCodeF = new AddInstallCodeFunction(networkBuilder, localDevice.connection);

        addFunction( networkStatusFunction );
        addFunction( networkFormF );
        addFunction( networkFormEZModeF );
        addFunction( networkJoinF );
        addFunction( networkLeaveF );
        addFunction( networkScanF );
        addFunction( networkPermitJoinF );
        addFunction( networkSteeringF );
        addFunction( readSecurityPolicyF );
        addFunction( writeSecurityPolicyF );
        addFunction( clearInstallCodesF );
        addFunction( addInstallCodeF );

        // The latency function's constructor can throw InvalidParameterException; it is then only
        // logged, and the twelve functions already added stay registered.
        try {
            LatencyRequestFunction latencyRequestF = new LatencyRequestFunction( deviceModelTable::getDeviceModel, networkBuilder, localDevice.connection );
            addFunction(latencyRequestF);
        } catch (InvalidParameterException e) {
            LOG.error("Could not add latency request function", e );
        }
    }
}
