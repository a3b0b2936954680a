/*
 * Tracks the nodes of the network in one concurrent map in which a node can sit under two keys:
 * the string of its IEEE address and the string of its network address. Subclasses implement
 * initialize and report each sighting of a node through updateMaps, which merges or creates the
 * descriptor and tells the update listeners; received commands go out through the command
 * listeners. For the local module, the constructor records each outgoing configuration request by
 * its frame sequence. Each response handler takes back the request with the same sequence to learn
 * which endpoint, side and cluster the answer describes. Endpoint, cluster and attribute lists are
 * mirrored by looking each ID up, so entries are added but never removed.
 */
package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.events.MMBEventListener;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rapidconnectdevice.zcl.CommandRecord;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeListRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeListResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointDescriptorRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointDescriptorResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointListResponse;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.DeviceTypeEnum;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt8;

import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The nodes of the network as seen from the local device, each under the string of its IEEE
 * address and of its network address. Listeners hear of nodes added, updated and removed; command
 * listeners get the commands received. The local module's own endpoints, clusters and attributes
 * are mirrored from its answers to the configuration requests sent on its connection.
 */
public abstract class DeviceTable implements MMBEventListener {

    public interface DeviceDataUpdateListener {
        void deviceDataUpdate(NodeDescriptor nodeDescriptor, DeviceDataUpdateEnum update);
    }

    public enum DeviceDataUpdateEnum {
        NODE_ADD,
        NODE_REMOVE,
        NODE_UPDATE
    }

    public interface CommandListener {
        void onCommand(CommandRecord commandRecord);
    }

    /**
     * Built from getClass(), so messages are logged under the concrete subclass's name.
     */
    protected final Logger LOG = LoggerFactory.getLogger(getClass());
    protected final MMBDevice localDevice;
    /**
     * Both key kinds share this one map, so any ID whose toString gives either form finds the
     * node, and two keys can lead to the same descriptor object.
     */
    protected final Map<String, NodeDescriptor> nodeMap = new ConcurrentHashMap<>();
    /**
     * updateMaps looks up IEEEAddress.class or NodeId.class here; the key for the address a new
     * node is built from must be present, or creating that node throws NullPointerException.
     */
    private final Map<Class, NodeDescriptorSupplier> supplierMap;
    private final Queue<DeviceDataUpdateListener> listeners = new ConcurrentLinkedQueue<>();
    private final Queue<CommandListener> commandListeners = new ConcurrentLinkedQueue<>();
    /**
     * Configuration requests sent to the local module, by frame sequence, until their response.
     */
    private final Map<Byte, ARHAFrame> localRequests = new ConcurrentHashMap<>();

    protected DeviceTable(MMBDevice localDevice, Map<Class, NodeDescriptorSupplier> supplierMap) {
        this.localDevice = localDevice;
        this.supplierMap = supplierMap;
        // Requests are keyed by their sequence byte, so there are only 256 slots; a new request
        // with the same sequence replaces one still waiting for its answer.
        MMBEventListener requestListener = obj -> {
            ARHAFrame request = (ARHAFrame) obj.eventObj;
            localRequests.put(request.getFrameSequence(), request);
        };
        localDevice.connection.addSendMessageListener(RHAEndpointDescriptorRequest.class, requestListener);
        localDevice.connection.addSendMessageListener(RHAAttributeListRequest.class, requestListener);
        localDevice.connection.addSendMessageListener(RHAAttributeRequest.class, requestListener);
    }

    protected abstract void initialize(MMBDevice localDevice, DeviceDataUpdateListener listener);

    public void addListener(DeviceDataUpdateListener listener) {
        listeners.add(listener);
    }

    public void addCommandListener(CommandListener listener) {
        commandListeners.add(listener);
    }

    public void removeCommandListener(CommandListener listener) {
        commandListeners.remove(listener);
    }

    /**
     * Listeners run synchronously on the caller's thread. When called from updateMaps, they run
     * while the table's lock is held.
     */
    protected void _triggerListeners(NodeDescriptor nodeDescriptor, DeviceDataUpdateEnum update) {
        for (DeviceDataUpdateListener listener : listeners) {
            listener.deviceDataUpdate(nodeDescriptor, update);
        }
    }

    protected void _triggerCommandListeners(CommandRecord commandRecord) {
        for (CommandListener listener : commandListeners) {
            listener.onCommand(commandRecord);
        }
    }

    /**
     * The id's toString must match one of the key forms, since no conversion is done here; a null
     * id throws NullPointerException.
     */
    public Optional<NodeDescriptor> getNodeDescriptorIfExists(Object id) {
        return Optional.ofNullable(nodeMap.get(id.toString()));
    }

    /**
     * Finds the node by its IEEE address, else by its network address unless another IEEE address
     * holds that one now, else adds it. Its IDs, device type and receiver state are then brought up
     * to date, and the listeners hear NODE_ADD or NODE_UPDATE.
     */
    @SuppressWarnings("unchecked")
    protected synchronized void updateMaps(IEEEAddress ieeeAddress, NodeId nodeId, Optional<DeviceTypeEnum> deviceType,
                                           Optional<NodeDescriptor.RxOnWhenIdle> rxOnWhenIdle) {
        NodeDescriptor nD = ieeeAddress == null ? null : nodeMap.get(ieeeAddress.toString());
        if (nD == null && nodeId != null) {
            NodeDescriptor byNodeId = nodeMap.get(nodeId.toString());
            // A node found by network address alone is adopted only when no IEEE address was
            // given, or when that node has none yet. Example: node A holds IEEE X and network
            // address 0x1234. A sighting of IEEE Y at 0x1234 finds no Y and sees that A has X, so
            // a new node is made for Y. The 0x1234 key then moves to it, while A keeps its own key
            // X.
            if (byNodeId != null && (ieeeAddress == null || byNodeId.getID(IEEEAddress.class).isEmpty())) {
                nD = byNodeId;
            }
        }
        boolean added = nD == null;
        if (added) {
            // A new node is built from the IEEE address when one is known, otherwise from the
            // network address.
            nD = ieeeAddress != null ? supplierMap.get(IEEEAddress.class).create(ieeeAddress) : supplierMap.get(NodeId.class).create(nodeId);
        }
        if (ieeeAddress != null) {
            nD.setID(ieeeAddress);
            nodeMap.put(ieeeAddress.toString(), nD);
        }
        if (nodeId != null) {
            Optional<NodeId> oldNodeId = nD.getID(NodeId.class);
            if (oldNodeId.isPresent() && !oldNodeId.get().equals(nodeId)) {
                // The two-argument remove drops the old key only while it still maps to this node,
                // so a key that another node has since taken is left alone.
                nodeMap.remove(oldNodeId.get().toString(), nD);
            }
            nD.setID(nodeId);
            nodeMap.put(nodeId.toString(), nD);
        }
        deviceType.ifPresent(nD::setDeviceType);
        rxOnWhenIdle.ifPresent(nD::setRxOnWhenIdle);
        _triggerListeners(nD, added ? DeviceDataUpdateEnum.NODE_ADD : DeviceDataUpdateEnum.NODE_UPDATE);
    }

    /**
     * The node with that network address, added when the table does not know it yet.
     */
    public NodeDescriptor getNodeDescriptor(NodeId nodeId) {
        // The first read is unsynchronized, and a miss goes through updateMaps; the map is read
        // again because updateMaps returns nothing.
        NodeDescriptor nD = nodeMap.get(nodeId.toString());
        if (nD == null) {
            updateMaps(null, nodeId, Optional.empty(), Optional.empty());
            nD = nodeMap.get(nodeId.toString());
        }
        return nD;
    }

    public SimpleDescriptor getSimpleDescriptor(NodeId nodeId, UInt8 endpointId) {
        return getNodeDescriptor(nodeId).getSimpleDescriptor(endpointId.getValue());
    }

    /**
     * The cluster of the node (a NodeId), added with its node and endpoint when absent.
     */
    public ClusterDescriptor getClusterDescriptor(Object id, UInt8 endpointId, byte side, ClusterID clusterId) {
        // id must be a NodeId or the cast throws ClassCastException, although the parameter
        // accepts any Object.
        return getSimpleDescriptor((NodeId) id, endpointId).getClusterDescriptor(side, clusterId.getValue());
    }

    public AttributeRecord getAttributeRecord(Object id, UInt8 endpointId, byte side, ClusterID clusterId, AttributeID attributeId) {
        return getClusterDescriptor(id, endpointId, side, clusterId).getAttributeRecord(attributeId.getValue());
    }

    /**
     * Stores the value of the attribute, keeping its property bitmask when none is given. An
     * unchanged record is left as it is.
     */
    protected static void _updateAttributeRecord(ClusterDescriptor cD, AttributeID attributeId, Bitmap8 bitmask, AnyType value) {
        AttributeRecord oldRecord = cD.getAttributeRecord(attributeId.getValue());
        // A null bitmask keeps the old record's bitmask; for example, a value-only update of
        // attribute 0x0000 keeps whatever properties were stored before.
        AttributeRecord newRecord = new AttributeRecord(cD, attributeId, bitmask != null ? bitmask : oldRecord.attributePropertyBitmask, value);
        // Only a record that fails match is passed to updateAttributeRecord, so repeated identical
        // reports cause no update.
        if (!oldRecord.match(newRecord)) {
            cD.updateAttributeRecord(newRecord);
        }
    }

    protected void _updateFromEndpointListResponse(RHAEndpointListResponse frame) {
        updateEndpoints(localDevice.nodeDescriptor, frame);
    }

    protected void _updateFromEndpointDescriptorResponse(RHAEndpointDescriptorResponse frame) {
        // The entry is removed before the type test, so a response always clears its sequence. An
        // unknown sequence yields null, fails instanceof, and the response is ignored.
        if (localRequests.remove(frame.getFrameSequence()) instanceof RHAEndpointDescriptorRequest request) {
            updateEndpoint(localDevice.nodeDescriptor.getSimpleDescriptor(request.getEndpointID().getValue()), frame);
        }
    }

    protected void _updateFromAttributeListResponse(RHAAttributeListResponse frame) {
        if (localRequests.remove(frame.getFrameSequence()) instanceof RHAAttributeListRequest request) {
            // Endpoint, side and cluster come from the stored request, not from the response
            // frame.
            updateAttributeList(localCluster(request.getEndpointID(), request.getClusterServerClient(), request.getClusterID()), frame);
        }
    }

    protected void _updateFromAttributeResponse(RHAAttributeResponse frame) {
        if (localRequests.remove(frame.getFrameSequence()) instanceof RHAAttributeRequest request) {
            // The stored request supplies the attribute ID, and the response supplies its bitmask
            // and value.
            _updateAttributeRecord(localCluster(request.getEndpointID(), request.getClusterServerClient(), request.getClusterID()),
                    request.getAttributeID(), frame.getAttributePropertyBitmask(), new AnyType(frame.getAttribute()));
        }
    }

    private ClusterDescriptor localCluster(UInt8 endpointId, UInt8 side, ClusterID clusterId) {
        return localDevice.nodeDescriptor.getSimpleDescriptor(endpointId.getValue()).getClusterDescriptor(side.getValue(), clusterId.getValue());
    }

    static void updateEndpoints(NodeDescriptor nD, RHAEndpointListResponse frame) {
        // Each listed endpoint is looked up on the node and the result is discarded. Endpoints
        // missing from the list stay in place.
        frame.getEndpointIDList().getValue().forEach(endpoint -> nD.getSimpleDescriptor(endpoint.getValue()));
    }

    /**
     * Server clusters go to side 1, client clusters to side 0.
     */
    static void updateEndpoint(SimpleDescriptor sD, RHAEndpointDescriptorResponse frame) {
        // Profile, device ID and version are overwritten on every response; cluster lists are only
        // added to.
        sD.application_profile_id = frame.getProfileID();
        sD.application_device_id = frame.getDeviceID();
        sD.application_device_version = frame.getDeviceVersion();
        frame.getServerClusterList().getValue().forEach(clusterId -> sD.getClusterDescriptor(1, clusterId.getValue()));
        frame.getClientClusterList().getValue().forEach(clusterId -> sD.getClusterDescriptor(0, clusterId.getValue()));
    }

    static void updateAttributeList(ClusterDescriptor cD, RHAAttributeListResponse frame) {
        // Only the attribute IDs are looked up here; existing values are not touched, and
        // attributes absent from the list are kept.
        frame.getAttributeList().getValue().forEach(attributeId -> cD.getAttributeRecord(attributeId.getValue()));
    }
}
