/*
 * Keeps a DeviceTable of ZigBee nodes, endpoints, clusters and attribute values in step with the
 * serial frames the local module receives and the requests sent through it. After the factory
 * builds the table, initialize registers it with the connection and asks the module for its info
 * and device type. From then on, receiveEvent routes each frame by its class to an update method.
 * ZCL general-command payloads and ZDO responses are parsed byte by byte into the attribute,
 * cluster, simple and node descriptors reachable from the inherited nodeMap. Outgoing attribute
 * writes and unicasts wait in three queues until a status, response, APS acknowledgement or
 * timeout frame is matched to them by frame sequence, transaction number or address fields; the
 * affected attribute records are then written or re-applied.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.events.MMBEventObject;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.DeviceTable;
import com.telnoren.rapidconnectdevice.MMBDevice;
import com.telnoren.rapidconnectdevice.NodeDescriptor;
import com.telnoren.rapidconnectdevice.NodeDescriptorSupplier;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rapidconnectdevice.zcl.CommandRecord;
import com.telnoren.rapidconnectdevice.zcl.DiscoverCommandsHandler;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.serial.IFrame;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusResponse;
import com.telnoren.serial.rha.networkcomissioning.RHATrustCenterDeviceUpdate;
import com.telnoren.serial.rha.utility.RHAModuleInfoRequest;
import com.telnoren.serial.rha.utility.RHAModuleInfoResponse;
import com.telnoren.serial.rha.utility.RHAStatusResponse;
import com.telnoren.serial.rha.zclmessages.RHAReceivedWriteAttribute;
import com.telnoren.serial.rha.zclmessages.RHASendZCLBroadcast;
import com.telnoren.serial.rha.zclmessages.RHASendZCLMulticast;
import com.telnoren.serial.rha.zclmessages.RHASendZCLUnicast;
import com.telnoren.serial.rha.zclmessages.RHAZCLAPSAcknowledgement;
import com.telnoren.serial.rha.zclmessages.RHAZCLPassthroughMessage;
import com.telnoren.serial.rha.zclmessages.RHAZCLReadAttributeResponse;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseReceived;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseTimeout;
import com.telnoren.serial.rha.zclmessages.RHAZCLSendStatus;
import com.telnoren.serial.rha.zclmessages.RHAZCLWriteAttributeRequest;
import com.telnoren.serial.rha.zclmessages.RHAZCLWriteAttributeResponse;
import com.telnoren.serial.rha.zdomessages.RHAZDODeviceAnnounceReceived;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseReceived;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeListResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeWrite;
import com.telnoren.serial.rha.zigbeesupportconfig.RHADeviceTypeRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHADeviceTypeResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointDescriptorResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointListResponse;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.AttributeResponseRecord;
import com.telnoren.serial.types.AttributeWriteFailedRecord;
import com.telnoren.serial.types.AttributeWriteRecord;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.DeviceTypeEnum;
import com.telnoren.serial.types.DeviceUpdateEventEnum;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NetworkStateEnum;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZCLStatusEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import belrarix.zigbee.ZigBee;
import belrarix.zigbee.zcl.ZCLDataType;
import belrarix.zigbee.zcl.cluster.LevelControl;
import belrarix.zigbee.zcl.cluster.OnOff;

/**
 * Instances come only from createNewDeviceTable, because the constructor is private. The pending
 * queues below are filled by send-listener callbacks and drained by the matching receive
 * callbacks.
 */
public class ZigBeeDeviceTable extends DeviceTable {

    /**
     * Decides between COORDINATOR and ROUTER when the module reports a device function type of
     * 0x00. No field of that frame is used to tell the two apart.
     */
    private final boolean isCoordinator;
    /**
     * Writes to the local node's own attributes, held until an RHAStatusResponse with the same
     * frame sequence arrives. Entries whose status is NO_ENTRY_FOUND stay queued.
     */
    private final ConcurrentLinkedQueue<RHAAttributeWrite> pendingAttributeWriteList;
    /**
     * Outgoing ZCL Write Attributes requests. Each is resolved by an RHAZCLWriteAttributeResponse
     * from the same node, endpoint, cluster and cluster side, not by a sequence number.
     */
    private final ConcurrentLinkedQueue<RHAZCLWriteAttributeRequest> pendingZCLWriteAttributeRequestList;
    /**
     * Unicasts awaiting their outcome. First an RHAZCLSendStatus attaches a transaction number to
     * the pair, then a write response, APS acknowledgement or response timeout with that number
     * removes it. ConcurrentLinkedQueue iterators allow remove during iteration without
     * ConcurrentModificationException.
     */
    private final ConcurrentLinkedQueue<ZCLCommandPair> pendingCommandList;
    /**
     * Both handlers get the same lookup function built in the constructor, so they resolve cluster
     * descriptors through this table.
     */
    private final DiscoverCommandsHandler discoverCommandsHandler;
    private final ZCLAttributeWriteHandler zclAttributeWriteHandler;

    /**
     * Runs initialize only after the constructor has returned, so the connection receives a fully
     * built table as its listener. The first requests go out last. A null listener is accepted and
     * simply not registered.
     */
    public static DeviceTable createNewDeviceTable(MMBDevice localDevice, DeviceDataUpdateListener listener, Map<Class, NodeDescriptorSupplier> supplierMap, boolean isCoordinator) {
        ZigBeeDeviceTable deviceTable = new ZigBeeDeviceTable(localDevice, supplierMap, isCoordinator);
        deviceTable.initialize(localDevice, listener);

        return deviceTable;
    }

    private ZigBeeDeviceTable(MMBDevice local, Map<Class, NodeDescriptorSupplier> supplierMap, boolean isCoordinator) {
        super(local, supplierMap);
        this.isCoordinator = isCoordinator;
        pendingAttributeWriteList = new ConcurrentLinkedQueue<>();
        pendingZCLWriteAttributeRequestList = new ConcurrentLinkedQueue<>();
        pendingCommandList = new ConcurrentLinkedQueue<>();
        // Adapts getClusterDescriptor to the handlers' parameter object and passes the cluster
        // side as its code. Optional.ofNullable turns a null descriptor into an empty Optional
        // instead of passing null on.
        Function<ClusterDescriptorParameter, Optional<ClusterDescriptor>> getClusterDescriptor = parameter -> Optional.ofNullable(
                getClusterDescriptor(parameter.getNodeId(), parameter.getEndpointID(), parameter.getClusterSide().getCode(), parameter.getClusterID()));
        discoverCommandsHandler = new DiscoverCommandsHandler(getClusterDescriptor);
        zclAttributeWriteHandler = new ZCLAttributeWriteHandler(getClusterDescriptor);
    }

    /**
     * Puts the local node into nodeMap and registers every listener before sending the two opening
     * requests. Their responses therefore reach a table that is already listening.
     */
    @Override
    protected void initialize(MMBDevice mmbDevice, DeviceDataUpdateListener listener) {
        // Registers the local node under its current ID string before any frame arrives. A later
        // module info response adds it again under its EUI64 key, unless that key is already
        // present.
        nodeMap.put(mmbDevice.nodeDescriptor.getID().toString(), mmbDevice.nodeDescriptor);
        if (listener != null) {
            addListener(listener);
        }
        // Receive listeners bring each incoming frame type handled in receiveEvent back to this
        // table.
        mmbDevice.connection.addReceiveMessageListener(RHAZCLPassthroughMessage.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHAZCLResponseReceived.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHAZCLResponseTimeout.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHAZCLReadAttributeResponse.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHAReceivedWriteAttribute.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHAZDODeviceAnnounceReceived.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHAZDOResponseReceived.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHATrustCenterDeviceUpdate.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHAModuleInfoResponse.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHANetworkStatusResponse.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHAEndpointListResponse.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHAEndpointDescriptorResponse.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHAAttributeListResponse.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHAAttributeResponse.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHADeviceTypeResponse.class, this);

        // Send listeners let the table see outgoing requests, so these can be queued before their
        // status and response frames come back.
        mmbDevice.connection.addSendMessageListener(RHASendZCLUnicast.class, this);
        mmbDevice.connection.addSendMessageListener(RHASendZCLBroadcast.class, this);
        mmbDevice.connection.addSendMessageListener(RHASendZCLMulticast.class, this);
        mmbDevice.connection.addSendMessageListener(RHAZCLWriteAttributeRequest.class, this);
        // This receive registration resolves pendingZCLWriteAttributeRequestList, and
        // RHAStatusResponse below resolves pendingAttributeWriteList.
        mmbDevice.connection.addReceiveMessageListener(RHAZCLWriteAttributeResponse.class, this);
        mmbDevice.connection.addSendMessageListener(RHAAttributeWrite.class, this);
        // The APS acknowledgement and send status frames registered after this are the ones that
        // advance and resolve pendingCommandList.
        mmbDevice.connection.addReceiveMessageListener(RHAStatusResponse.class, this);
        mmbDevice.connection.addSendMessageListener(RHASendZCLUnicast.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHAZCLAPSAcknowledgement.class, this);
        mmbDevice.connection.addReceiveMessageListener(RHAZCLSendStatus.class, this);

        // These two requests start the local node's setup. Their responses set its EUI64 key and
        // device type through _updateFromModuleInfoResponse and _updateFromDeviceTypeResponse.
        mmbDevice.connection.sendMessage(new RHAModuleInfoRequest());
        mmbDevice.connection.sendMessage(new RHADeviceTypeRequest());
    }

    /**
     * Dispatches on the concrete frame class and ignores frames of any other class. ZCL response,
     * send status and timeout frames update this table first and then go to
     * zclAttributeWriteHandler. Broadcasts and multicasts go only to the handler.
     */
    @Override
    public void receiveEvent(MMBEventObject obj) {
        IFrame frame = (IFrame) obj.eventObj;
        if (frame instanceof RHAZCLPassthroughMessage) {
            _updateFromZCLPassThroughMessage((RHAZCLPassthroughMessage) frame);
        } else if (frame instanceof RHAZCLResponseReceived) {
            RHAZCLResponseReceived response = ((RHAZCLResponseReceived) frame);
            _updateFromZCLResponse(response);
            zclAttributeWriteHandler.handleZCLResponseReceived(response);
        } else if (frame instanceof RHAZCLReadAttributeResponse) {
            _updateFromZCLReadAttributeResponse((RHAZCLReadAttributeResponse) frame);
        } else if (frame instanceof RHAReceivedWriteAttribute) {
            _updateFromReceivedWriteAttribute((RHAReceivedWriteAttribute) frame);
        } else if (frame instanceof RHAZDODeviceAnnounceReceived) {
            _updateFromZDODeviceAnnounce((RHAZDODeviceAnnounceReceived) frame);
        } else if (frame instanceof RHAZDOResponseReceived) {
            _updateFromZDOResponse((RHAZDOResponseReceived) frame);
        } else if (frame instanceof RHATrustCenterDeviceUpdate) {
            _updateFromTrustCenterDeviceUpdate((RHATrustCenterDeviceUpdate) frame);
        } else if (frame instanceof RHAModuleInfoResponse) {
            _updateFromModuleInfoResponse((RHAModuleInfoResponse) frame);
        } else if (frame instanceof RHANetworkStatusResponse) {
            _updateFromNetworkStatusResponse((RHANetworkStatusResponse) frame);
        } else if (frame instanceof RHAEndpointListResponse) {
            _updateFromEndpointListResponse((RHAEndpointListResponse) frame);
        } else if (frame instanceof RHAEndpointDescriptorResponse) {
            _updateFromEndpointDescriptorResponse((RHAEndpointDescriptorResponse) frame);
        } else if (frame instanceof RHAAttributeListResponse) {
            _updateFromAttributeListResponse((RHAAttributeListResponse) frame);
        } else if (frame instanceof RHAAttributeResponse) {
            _updateFromAttributeResponse((RHAAttributeResponse) frame);
        } else if (frame instanceof RHADeviceTypeResponse) {
            _updateFromDeviceTypeResponse((RHADeviceTypeResponse) frame);
        } else if (frame instanceof RHAZCLWriteAttributeRequest) {
            _updateFromZCLWriteAttributeRequest((RHAZCLWriteAttributeRequest) frame);
        } else if (frame instanceof RHAZCLWriteAttributeResponse) {
            _updateFromZCLWriteAttributeResponse((RHAZCLWriteAttributeResponse) frame);
        } else if (frame instanceof RHAAttributeWrite) {
            _updateFromAttributeWrite((RHAAttributeWrite) frame);
        } else if (frame instanceof RHAStatusResponse) {
            _updateFromStatusResponse((RHAStatusResponse) frame);
        } else if (frame instanceof RHASendZCLUnicast) {
            _updateFromZCLUnicast((RHASendZCLUnicast) frame);
        } else if (frame instanceof RHAZCLAPSAcknowledgement) {
            _updateFromZCLAPSAcknowledgement((RHAZCLAPSAcknowledgement) frame);
        } else if (frame instanceof RHAZCLSendStatus) {
            RHAZCLSendStatus rhazclSendStatus = (RHAZCLSendStatus) frame;
            _updateFromZCLSendStatus(rhazclSendStatus);
            zclAttributeWriteHandler.handleZCLSendStatus(rhazclSendStatus);
        } else if (frame instanceof RHAZCLResponseTimeout) {
            RHAZCLResponseTimeout timeoutFrame = (RHAZCLResponseTimeout) frame;
            _updateFromZCLResponseTimeout(timeoutFrame);
            zclAttributeWriteHandler.handleZCLResponseTimeout(timeoutFrame);
        } else if (frame instanceof RHASendZCLBroadcast) {
            zclAttributeWriteHandler.handleZClBroadcast((RHASendZCLBroadcast) frame);
        } else if (frame instanceof RHASendZCLMulticast) {
            zclAttributeWriteHandler.handleZCLMulticast((RHASendZCLMulticast) frame);
        }
    }

    /**
     * Maps the module's function type and sleepy flag to a device type. 0x00 gives COORDINATOR or
     * ROUTER according to isCoordinator. 0x01 with sleepy 0x00 gives END_DEVICE, and with sleepy
     * 0x01 gives SLEEPY_END_DEVICE. Every other value gives UNKNOWN.
     */
    private void _updateFromDeviceTypeResponse(RHADeviceTypeResponse deviceTypeResponse) {
        switch (deviceTypeResponse.getDeviceFunctionType().getValue()) {
            case 0x00:
                if (isCoordinator) {
                    localDevice.nodeDescriptor.setDeviceType(new DeviceTypeEnum(DeviceTypeEnum.ConcreteDeviceTypeEnum.COORDINATOR.getCode()));
                } else {
                    localDevice.nodeDescriptor.setDeviceType(new DeviceTypeEnum(DeviceTypeEnum.ConcreteDeviceTypeEnum.ROUTER.getCode()));
                }
                break;
            case 0x01:
                // Each inner branch returns, so the outer case 0x01 never falls through into the
                // outer default.
                switch (deviceTypeResponse.getSleepy().getValue()) {
                    case 0x00:
                        localDevice.nodeDescriptor.setDeviceType(new DeviceTypeEnum(DeviceTypeEnum.ConcreteDeviceTypeEnum.END_DEVICE.getCode()));
                        return;
                    case 0x01:
                        localDevice.nodeDescriptor.setDeviceType(new DeviceTypeEnum(DeviceTypeEnum.ConcreteDeviceTypeEnum.SLEEPY_END_DEVICE.getCode()));
                        return;
                    default:
                        localDevice.nodeDescriptor.setDeviceType(new DeviceTypeEnum(DeviceTypeEnum.ConcreteDeviceTypeEnum.UNKNOWN.getCode()));
                        return;
                }
            default:
                localDevice.nodeDescriptor.setDeviceType(new DeviceTypeEnum(DeviceTypeEnum.ConcreteDeviceTypeEnum.UNKNOWN.getCode()));
                break;
        }
    }

    /**
     * Adopts the frame as the local module's identity only while no node is keyed by its EUI64. A
     * repeated response therefore adds nothing and fires no second NODE_ADD.
     */
    private void _updateFromModuleInfoResponse(RHAModuleInfoResponse frame) {
        if (nodeMap.containsKey(frame.getEUI64().toString())) {
            //ignore this. leave the other object.
        } else {
            localDevice.moduleInfo = frame;
            localDevice.nodeDescriptor.setID(frame.getEUI64());
            nodeMap.put(frame.getEUI64().toString(), localDevice.nodeDescriptor);
            _triggerListeners(localDevice.nodeDescriptor, DeviceDataUpdateEnum.NODE_ADD);
        }
    }

    /**
     * Updates attributes from general commands, then reports the raw message to command listeners
     * as ZCL_PASSTHROUGH whether or not the payload was used.
     */
    private void _updateFromZCLPassThroughMessage(RHAZCLPassthroughMessage frame) {
        NodeId nodeId = frame.getSourceNodeID();
        UInt8 endpointId = frame.getSourceEndpoint();
        UInt8 localEndpoint = frame.getLocalEndpoint();
        UInt8 encryption = frame.getEncryptionLevel();
        UInt16 manCode = frame.getManufacturerCode();
        UInt8 transactionNum = frame.getTransactionSequenceNumber();
        ClusterID clusterId = frame.getClusterID();
        Bitmap8 frameControl = frame.getFrameControl();
        short commandId = frame.getCommandID().getValue();
        byte[] payload = frame.getPayload().getValue();
        _updateFromZCLGeneralPayload(nodeId, endpointId, clusterId, frameControl, transactionNum, commandId, payload);
        CommandRecord record = new CommandRecord(nodeId, endpointId, localEndpoint, encryption, manCode, transactionNum, clusterId, frameControl, commandId, payload, CommandRecord.MessageType.ZCL_PASSTHROUGH);
        _triggerCommandListeners(record);
    }

    private void _updateFromZCLResponse(RHAZCLResponseReceived frame) {
        // Any exception while handling drops the frame after a trace log of its bytes. Command
        // listeners are then not told of it.
        try {
            NodeId nodeId = frame.getSourceNodeID();
            UInt8 endpointId = frame.getSourceEndpoint();
            UInt8 localEndpoint = frame.getLocalEndpoint();
            UInt8 encryption = frame.getEncryptionLevel();
            UInt16 manCode = frame.getManufacturerCode();
            UInt8 transactionNum = frame.getTransactionSequenceNumber();
            ClusterID clusterId = frame.getClusterID();
            Bitmap8 frameControl = frame.getFrameControl();
            short commandId = frame.getCommandID().getValue();
            byte[] payload = frame.getPayload().getValue();
            _updateFromZCLGeneralPayload(nodeId, endpointId, clusterId, frameControl, transactionNum, commandId, payload);
            CommandRecord record = new CommandRecord(nodeId, endpointId, localEndpoint, encryption, manCode, transactionNum, clusterId, frameControl, commandId, payload, CommandRecord.MessageType.ZCL_RESPONSE);
            _triggerCommandListeners(record);
        } catch (Exception e) {
            LOG.trace("Failed To Handle ZCL Response [{}]", SerialUtil.toHexString(frame.getBytes(), true, false));
        }
    }

    /**
     * Decodes ZCL general-command payloads into attribute records of the sending node's cluster.
     * idObject identifies the node and is passed unchanged to the lookups; the discover-commands
     * branch casts it to NodeId.
     */
    private void _updateFromZCLGeneralPayload(Object idObject, UInt8 endpointId, ClusterID clusterId, Bitmap8 frameControl, UInt8 transactionNum, int commandId, byte[] payload) {
        if (frameControl.isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_CLUSTER_COMMAND.toInt())) {
            //cluster specific command. ignore.
            return;
        }

        // serverOrClient is 1 when the server-to-client bit is set and 0 otherwise. That is the
        // same side code given to the first (input) cluster list of a simple descriptor response.
        byte serverOrClient = frameControl.isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT.toInt()) ? (byte) 1 : (byte) 0;
        Optional<ZigBee.ZCLGeneralCommand> commandIDOpt = ZigBee.ZCLGeneralCommand.getZCLGeneralCommand(commandId);
        // A default response tells nothing of the cluster; one that reports it unsupported must
        // not add it to the node.
        if (!commandIDOpt.isPresent() || commandIDOpt.get() == ZigBee.ZCLGeneralCommand.DEFAULT_RESPONSE) {
            LOG.warn("Unable to handle commandID {}", String.valueOf(commandId));
            return;
        }
        ClusterDescriptor cD = getClusterDescriptor(idObject, endpointId, serverOrClient, clusterId);
        ZigBee.ZCLGeneralCommand command = commandIDOpt.get();
        switch (command) {
            case READ_ATTRIBUTES_RESPONSE: {
                // Each record is a little-endian two-byte attribute ID and a status byte; a type
                // byte and value follow only on success. Example: bytes 05 00 followed by a
                // non-success status advance index by 3 and read no value. A break inside this
                // loop leaves only the loop, so the rest of the payload is dropped.
                for (int index = 0; index < payload.length; ) {
                    if (!hasBytes(payload, index, 3)) {
                        LOG.warn("Malformed Read Attributes Response payload");
                        break;
                    }
                    AttributeID aId = new AttributeID((payload[index] & 0xFF) + ((payload[index + 1] & 0xFF) << 8));
                    index += 2;
                    if (payload[index] == ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.ordinal()) {
                        index++;
                        AttributeRecord newAR = _getAttributeRecordFromPayload(cD, aId, payload, index);
                        if (newAR == null) {
                            LOG.warn("Malformed Read Attributes Response payload");
                            break;
                        }
                        AttributeRecord oldAR = getAttributeRecord(idObject, endpointId, serverOrClient, clusterId, aId);
                        // The new record keeps the stored property bitmask, because a read
                        // response carries none. It is stored only when it differs from the old
                        // record, so an unchanged value causes no update.
                        newAR.attributePropertyBitmask = oldAR.attributePropertyBitmask;
                        if (!oldAR.match(newAR)) {
                            cD.updateAttributeRecord(newAR);
                        }
                        // getTypeLength is measured from the type byte, the same start
                        // _getAttributeRecordFromPayload copies from, so index lands on the next
                        // record's attribute ID.
                        index += newAR.attribute.getTypeLength(payload, index);
                    } else {
                        index++;
                    }
                }
                break;
            }
            case WRITE_ATTRIBUTES_RESPONSE:
                _updateFromWriteAttributesResponse(transactionNum, payload);
                break;
            // Report records carry no status byte: attribute ID, then type byte and value. Only
            // the two ID bytes are checked here; the helper checks the rest and returns null on a
            // short value.
            case REPORT_ATTRIBUTES: {
                int index = 0;
                while (index < payload.length) {
                    if (!hasBytes(payload, index, 2)) {
                        LOG.warn("Malformed Report Attributes payload");
                        break;
                    }
                    AttributeID aId = new AttributeID((payload[index] & 0xFF) + ((payload[index + 1] & 0xFF) << 8));
                    index += 2;
                    AttributeRecord newAR = _getAttributeRecordFromPayload(cD, aId, payload, index);
                    if (newAR == null) {
                        LOG.warn("Malformed Report Attributes payload");
                        break;
                    }
                    AttributeRecord oldAR = getAttributeRecord(idObject, endpointId, serverOrClient, clusterId, aId);
                    newAR.attributePropertyBitmask = oldAR.attributePropertyBitmask;
                    if (!oldAR.match(newAR)) {
                        cD.updateAttributeRecord(newAR);
                    }
                    index += newAR.attribute.getTypeLength(payload, index);
                }
                break;
            }
            // Structured write responses change nothing in the table.
            case WRITE_ATTRIBUTES_STRUCTURED_RESPONSE:
                break;
            case DISCOVER_COMMANDS_RECEIVED_RESPONSE:
            case DISCOVER_COMMANDS_GENERATED_RESPONSE:
                // The command ID is narrowed to its low byte for the handler. The handler resolves
                // its own cluster descriptor through the shared lookup function.
                discoverCommandsHandler.handleDiscoverCommands((NodeId) idObject, endpointId, clusterId, frameControl, new UInt8((short) (commandId & 0xFF)), payload);
                break;
            case DISCOVER_ATTRIBUTES_EXTENDED_RESPONSE:
            case DISCOVER_ATTRIBUTES_RESPONSE: {
                // Both discover responses share one loop. Each record is a two-byte attribute ID
                // and a one-byte data type, plus one property bitmask byte in the extended form.
                boolean isExtended = ZigBee.ZCLGeneralCommand.DISCOVER_ATTRIBUTES_EXTENDED_RESPONSE.getID(Integer.class).intValue() == commandId;
                int recordSize = isExtended ? 4 : 3;
                // Index starts at 1 to skip the single byte that precedes the records. Example: an
                // extended response of 9 bytes holds records at 1..4 and 5..8, and index 9 ends
                // the loop.
                int index = 1;
                while (index < payload.length) {
                    if (!hasBytes(payload, index, recordSize)) {
                        LOG.warn("Malformed Discover Attributes Response payload");
                        break;
                    }
                    AttributeID aId = new AttributeID((payload[index] & 0xFF) + ((payload[index + 1] & 0xFF) << 8));
                    index += 2;
                    AttributeRecord aR = getAttributeRecord(idObject, endpointId, serverOrClient, clusterId, aId);
                    // Only the data type is recorded. The value stays as it was until a read or
                    // report supplies one.
                    aR.setZCLDataType(ZCLDataType.getInstance((short) (payload[index] & 0xFF)));
                    index++;
                    if (isExtended) {
                        aR.attributePropertyBitmask = new Bitmap8(new byte[]{payload[index]});
                        index++;
                    }
                }
                break;
            }
            // Commands that resolve to a general command but have no branch above are logged and
            // ignored.
            default:
                LOG.warn("Unable to handle commandID {}", String.valueOf(commandId));
        }
    }

    /**
     * Checks that count bytes exist from index on. Subtracting instead of adding keeps index +
     * count from overflowing. Example: length 5, index 3 and count 3 give 2 >= 3, which is false.
     */
    private static boolean hasBytes(byte[] payload, int index, int count) {
        return index >= 0 && count >= 0 && payload.length - index >= count;
    }

    /**
     * Confirms that both cluster lists of a successful simple descriptor response fit in the
     * payload, since the parser then reads it without further checks. Each list is a count byte
     * plus two bytes per cluster. Example: 14 bytes with count 1 at offset 10 and count 0 at
     * offset 13 end at 14 and pass. Count 2 at offset 10 with an empty second list needs 16 bytes.
     */
    private static boolean isValidSimpleDescriptorResponse(byte[] payload) {
        int index = 10; //status, address, length, endpoint, profile id, device id, device version
        for (int list = 0; list < 2; list++) {
            if (!hasBytes(payload, index, 1)) {
                return false;
            }
            index += 1 + 2 * (payload[index] & 0xFF);
        }
        return index <= payload.length;
    }

    /**
     * Builds a record from a type byte at index and the value after it. It returns null when the
     * type byte is missing, the length cannot be measured, the length is not positive, or fewer
     * bytes remain; callers stop parsing on null. The copied bytes include the type byte.
     */
    private AttributeRecord _getAttributeRecordFromPayload(ClusterDescriptor cD, AttributeID aId, byte[] payload, int index) {
        if (!hasBytes(payload, index, 1)) {
            return null;
        }
        ZCLDataType zCLDataType = ZCLDataType.getInstance(payload[index]);
        AnyType val = zCLDataType.getInstance();
        int length;
        try {
            length = val.getTypeLength(payload, index);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        if (length <= 0 || !hasBytes(payload, index, length)) {
            return null;
        }
        val.setBytes(Arrays.copyOfRange(payload, index, index + length));
        AttributeRecord newAR = new AttributeRecord(cD, aId);
        newAR.attribute = val;
        return newAR;
    }

    /**
     * The module has already decoded this frame into one attribute response record, so no byte
     * parsing is needed here.
     */
    private void _updateFromZCLReadAttributeResponse(RHAZCLReadAttributeResponse frame) {
        ClusterDescriptor cD = getClusterDescriptor(frame.getNodeID(), frame.getEndpoint(),
                (byte) frame.getClusterServerClient().getValue(), frame.getClusterID());
        AttributeResponseRecord r = frame.getAttributeResponseRecord();
        // No attribute record is created for attributes reported as unsupported.
        if (r.getZclstatus().getCode() != ZCLStatusEnum.ConcreteZCLStatusEnum.UNSUPPORTED_ATTRIBUTE.getCode()) {
            _updateAttributeRecord(cD, r.getAttributeId(), null, r.getAttribute());
        }
    }

    /**
     * A write received by the module targets one of the local node's own endpoints, so the cluster
     * is looked up on localDevice rather than by node ID.
     */
    private void _updateFromReceivedWriteAttribute(RHAReceivedWriteAttribute frame) {
        ClusterDescriptor cD = localDevice.nodeDescriptor.getSimpleDescriptor(frame.getLocalEndpoint().getValue())
                .getClusterDescriptor(frame.getClusterServerClient().getValue(), frame.getClusterID().getValue());
        _updateAttributeRecord(cD, frame.getAttributeID(), null, frame.getAttribute());
    }

    /**
     * Handles four ZDO responses by command ID. It then reports every ZDO response, including
     * failed and unrecognised ones, to command listeners.
     */
    private void _updateFromZDOResponse(RHAZDOResponseReceived frame) {
        byte[] payload = frame.getPayload().getValue();
        if (frame.getZDOCommandID().equals(ZigBee.ZDOCommand.LQI_TABLE_RESPONSE.getID())) {
            // LQI payload: status byte, two bytes not read here, the entry count at offset 3, then
            // the entries from offset 4. A failed status of any length goes to the status log
            // below.
            if (payload.length == 0) {
                LOG.error("LQI Table Response received with no payload.");
            } else if (payload[0] == ZigBee.ZDPEnumerations.SUCCESS.getValue() && payload.length < 4) {
                LOG.error("LQI Table Response received with malformed payload.");
            } else if (payload[0] == ZigBee.ZDPEnumerations.SUCCESS.getValue()) {
                // The loop also stops at the first entry that does not fit. Example: count 3 with
                // only 4 + 22 + 10 bytes processes one entry.
                int numberOfEntries = payload[3] & 0xFF;
                int index = 4;
                //each neighbor table entry is 22 bytes long
                for (int i = 0; i < numberOfEntries && hasBytes(payload, index, 22); i++) {
                    index += 8; //extended PAN id
                    IEEEAddress ieeeAddress = new IEEEAddress(Arrays.copyOfRange(payload, index, index + 8));
                    index += 8;
                    NodeId nodeId = new NodeId(Arrays.copyOfRange(payload, index, index + 2));
                    index += 2;
                    // This byte holds the device type in bits 0-1 and receiver-on-when-idle in
                    // bits 2-3. A value of 0 means sleepy and 1 means non-sleepy; other values
                    // leave RX_UNKNOWN.
                    byte nextByte = payload[index];
                    byte deviceTypeBits = (byte) (payload[index] & 0x03);
                    DeviceTypeEnum deviceType = new DeviceTypeEnum(deviceTypeBits);
                    byte rxOnWhileIdleBits = (byte) ((nextByte >> 2) & 0x03);
                    NodeDescriptor.RxOnWhenIdle rxOnIdle = NodeDescriptor.RxOnWhenIdle.RX_UNKNOWN;
                    if (rxOnWhileIdleBits == 0) {
                        rxOnIdle = NodeDescriptor.RxOnWhenIdle.RX_SLEEPY;
                    } else if (rxOnWhileIdleBits == 1) {
                        rxOnIdle = NodeDescriptor.RxOnWhenIdle.RX_NON_SLEEPY;
                    }
                    // Skips this byte and the three after it, which completes the 22-byte entry: 8
                    // + 8 + 2 + 4.
                    index += 4;
                    updateMaps(ieeeAddress, nodeId, Optional.of(deviceType), Optional.of(rxOnIdle));
                }
            } else {
                LOG.error("LQI Table Response status {}", String.format("0x%02X", (byte) (payload[0] & 0xFF)));
            }
        } else if (frame.getZDOCommandID().equals(ZigBee.ZDOCommand.ACTIVE_ENDPOINT_RESPONSE.getID())) {
            // A successful response must hold the count at offset 3 and that many endpoint bytes
            // from offset 4. This check runs before the loop reads them.
            if (payload.length == 0) {
                LOG.error("Active Endpoint Response received with no payload.");
            } else if (payload[0] == ZigBee.ZDPEnumerations.SUCCESS.getValue()
                    && (payload.length < 4 || !hasBytes(payload, 4, payload[3] & 0xFF))) {
                LOG.error("Active Endpoint Response received with malformed payload.");
            } else if (payload[0] == ZigBee.ZDPEnumerations.SUCCESS.getValue()) {
                for (int i = 0; i < (payload[3] & 0xFF); i++) {
                    UInt8 endpoint = new UInt8((short) (payload[4 + i] & 0xFF));
                    getSimpleDescriptor(frame.getSenderNodeID(), endpoint);
                }
            } else {
                LOG.error("Active Endpoint Response status {}", String.format("0x%02X", (byte) (payload[0] & 0xFF)));
            }
        } else if (frame.getZDOCommandID().equals(ZigBee.ZDOCommand.SIMPLE_DESCRIPTOR_RESPONSE.getID())) {
            if (payload.length == 0) {
                LOG.error("Simple Descriptor Response received with no payload.");
            } else if (payload[0] == ZigBee.ZDPEnumerations.SUCCESS.getValue() && !isValidSimpleDescriptorResponse(payload)) {
                LOG.error("Simple Descriptor Response received with malformed payload.");
            } else if (payload[0] == ZigBee.ZDPEnumerations.SUCCESS.getValue()) {
                // Reads without bounds checks because isValidSimpleDescriptorResponse has already
                // checked the layout. The header is status, a two-byte address and a length byte,
                // followed by the endpoint.
                NodeId nodeId = frame.getSenderNodeID();
                int index = 0;
                index++;//success
                index += 2; //address
                index++; //length
                UInt8 endpoint = new UInt8((short) (payload[index] & 0xFF));
                index++;
                NodeDescriptor nD = getNodeDescriptor(nodeId);
                SimpleDescriptor sD = this.getSimpleDescriptor(nodeId, endpoint);

                // Profile ID and device ID are little-endian, low byte first and high byte shifted
                // left by 8. Example: bytes 34 12 give 0x1234.
                int val = payload[index] & 0xFF;
                index++;
                val += (payload[index] & 0xFF) << 8;
                index++;
                sD.application_profile_id = new UInt16(val);

                val = payload[index] & 0xFF;
                index++;
                val += (payload[index] & 0xFF) << 8;
                index++;
                sD.application_device_id = new UInt16(val);

                sD.application_device_version = new UInt8((short) (payload[index] & 0xFF));
                index++;
                {
                    // The first list is looked up with side code 1 and the second with side code
                    // 0, the same codes the ZCL handlers in this class use.
                    int clusterCount = payload[index] & 0xFF;
                    index++;
                    for (int i = 0; i < clusterCount; i++) {
                        val = payload[index] & 0xFF;
                        index++;
                        val += (payload[index] & 0xFF) << 8;
                        index++;
                        ClusterID clusterId = new ClusterID(val);
                        getClusterDescriptor(nodeId, endpoint, (byte) 1, clusterId);
                    }
                }
                {
                    int clusterCount = payload[index] & 0xFF;
                    index++;
                    for (int i = 0; i < clusterCount; i++) {
                        val = payload[index] & 0xFF;
                        index++;
                        val += (payload[index] & 0xFF) << 8;
                        index++;
                        ClusterID clusterId = new ClusterID(val);
                        getClusterDescriptor(nodeId, endpoint, (byte) 0, clusterId);
                    }
                }
                // Stores the simple descriptor on the node only after both cluster lists are read.
                nD.updateSimpleDescriptor(sD);
            } else {
                LOG.error("Simple Descriptor Response status {}", String.format("0x%02X", (byte) (payload[0] & 0xFF)));
            }
        } else if (frame.getZDOCommandID().equals(ZigBee.ZDOCommand.NODE_DESC_RESPONSE.getID())) {
            // Needs at least 8 bytes so that offsets 6 and 7 exist. Shorter or failed responses
            // change nothing but are still reported below.
            if (payload.length > 7 && payload[0] == ZigBee.ZDPEnumerations.SUCCESS.getValue()) {
                NodeId nodeId = frame.getSenderNodeID();
                NodeDescriptor nodeDescriptor = this.getNodeDescriptor(nodeId);
                UInt16 manufacturerCode = new UInt16();
                //Manufacturer code is at payload bytes 6 and 7
                manufacturerCode.setBytes(new byte[]{payload[6], payload[7]});
                LOG.debug("MANUFACTUER CODE RECEIVED {}", SerialUtil.toHexString(manufacturerCode.getBytes(), false, true));
                nodeDescriptor.updateManufacturerCode(manufacturerCode);
            }
        }
        // Built from the raw frame for every ZDO response, after any table update above.
        CommandRecord commandRecord = new CommandRecord(frame.getSenderNodeID(), frame.getTransactionSequenceNumber(), frame.getZDOCommandID().getValue(), frame.getPayload().getValue(), CommandRecord.MessageType.ZDO_RESPONSE);
        _triggerCommandListeners(commandRecord);
    }

    /**
     * Capability bit 1 picks ROUTER over END_DEVICE, and bit 3 marks the receiver as on when idle.
     * deviceType is never null here, so both Optionals passed on are present.
     */
    private void _updateFromZDODeviceAnnounce(RHAZDODeviceAnnounceReceived frame) {
        Bitmap8 capabilities = frame.getCapability();
        DeviceTypeEnum deviceType = null;
        if (capabilities.isBitSet(1)) {
            deviceType = new DeviceTypeEnum(DeviceTypeEnum.ConcreteDeviceTypeEnum.ROUTER.getCode());
        } else {
            deviceType = new DeviceTypeEnum(DeviceTypeEnum.ConcreteDeviceTypeEnum.END_DEVICE.getCode());
        }
        NodeDescriptor.RxOnWhenIdle rxOnIdle = NodeDescriptor.RxOnWhenIdle.RX_SLEEPY;
        if (capabilities.isBitSet(3)) {
            rxOnIdle = NodeDescriptor.RxOnWhenIdle.RX_NON_SLEEPY;
        }
        updateMaps(frame.getEUI64(), frame.getNodeID(), Optional.ofNullable(deviceType), Optional.of(rxOnIdle));
    }

    /**
     * shouldUpdateDeviceType stops a known local type from being replaced by UNKNOWN. It is true
     * if the local type is missing or UNKNOWN, or if the frame's type is known. Example: local
     * ROUTER and frame UNKNOWN give false. Network states other than up and down change nothing.
     */
    private void _updateFromNetworkStatusResponse(RHANetworkStatusResponse frame) {
        DeviceTypeEnum.ConcreteDeviceTypeEnum unknownDeviceType = DeviceTypeEnum.ConcreteDeviceTypeEnum.UNKNOWN;
        boolean shouldUpdateDeviceType = localDevice.nodeDescriptor.getDeviceType() == null ||
                localDevice.nodeDescriptor.getDeviceType().getCode() == unknownDeviceType.getCode() ||
                frame.getZigBeeDeviceType().getCode() != unknownDeviceType.getCode();

        if (frame.getNetworkState().getValue() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_UP.getCode()) {
            // Network up: the node takes the frame's short ID, and updateMaps receives it together
            // with the stored EUI64.
            localDevice.nodeDescriptor.setID(frame.getNodeID());
            if (shouldUpdateDeviceType) {
                localDevice.nodeDescriptor.setDeviceType(frame.getZigBeeDeviceType());
            }
            updateMaps(localDevice.nodeDescriptor.getID(IEEEAddress.class).get(), frame.getNodeID(), Optional.empty(), Optional.empty());
        } else if (frame.getNetworkState().getValue() == NetworkStateEnum.ConcreteNetworkStateEnum.NETWORK_DOWN.getCode()) {
            // Network down: listeners get NODE_REMOVE once for each map entry, including the local
            // node's, before the map is emptied. The local node then loses its short ID and is put
            // back keyed by its EUI64 alone.
            nodeMap.forEach((idObject, nD) -> _triggerListeners(nD, DeviceDataUpdateEnum.NODE_REMOVE));
            nodeMap.clear();
            if (shouldUpdateDeviceType) {
                localDevice.nodeDescriptor.setDeviceType(frame.getZigBeeDeviceType());
            }
            localDevice.nodeDescriptor.removeID(NodeId.class);
            nodeMap.put(localDevice.nodeDescriptor.getID(IEEEAddress.class).get().toString(), localDevice.nodeDescriptor);
        }
    }

    /**
     * MAC association makes no change. A secure or trust-center rejoin refreshes the node's IDs
     * without type data. A network leave removes both the EUI64 and the short-ID keys, but fires
     * NODE_REMOVE only when the short-ID key held a descriptor.
     */
    private void _updateFromTrustCenterDeviceUpdate(RHATrustCenterDeviceUpdate frame) {
        String frame_ieee = frame.getEUI64().toString();
        String frame_node = frame.getNodeID().toString();
        DeviceUpdateEventEnum.ConcreteDeviceUpdateEventEnum deviceUpdateEvent = DeviceUpdateEventEnum.getConcreteDeviceUpdateEventEnum(frame.getDeviceUpdateEvent().getCode());
        if (deviceUpdateEvent != null) {
            switch (deviceUpdateEvent) {
                case MAC_ASSOCIATION:
                    break;
                case SECURE_REJOIN:
                case TRUST_CENTER_REJOIN: {
                    updateMaps(frame.getEUI64(), frame.getNodeID(), Optional.empty(), Optional.empty());
                    break;
                }
                case NETWORK_LEAVE: {
                    nodeMap.remove(frame_ieee);
                    NodeDescriptor nodeDesc = nodeMap.remove(frame_node);
                    if (nodeDesc != null) {
                        _triggerListeners(nodeDesc, DeviceDataUpdateEnum.NODE_REMOVE);
                    }
                    break;
                }
                default: {
                    LOG.warn("Unknown Device Data Update Event code: {}", String.format("0x%02X", Byte.valueOf(deviceUpdateEvent.getCode())));
                    break;
                }
            }
        } else {
            // Codes that map to no known event are only logged.
            LOG.warn("Unknown Device Data Update Event code: {}", String.format("0x%02X", Byte.valueOf(frame.getDeviceUpdateEvent().getCode())));
        }
    }

    /**
     * Called from the send listener. The write is resolved later in _updateFromStatusResponse.
     */
    private void _updateFromAttributeWrite(RHAAttributeWrite rhaAttributeWrite) {
        LOG.debug("Queueing pending attribute write.");
        pendingAttributeWriteList.add(rhaAttributeWrite);
    }

    /**
     * Matches by frame sequence. Success stores the written value with the old property bitmask.
     * NO_ENTRY_FOUND skips removal so the write stays queued, and any other failure re-applies the
     * old record. A status that matches no queued write is ignored.
     */
    private void _updateFromStatusResponse(RHAStatusResponse rhaStatusResponse) {
        if (!pendingAttributeWriteList.isEmpty()) {
            Iterator<RHAAttributeWrite> iterator = pendingAttributeWriteList.iterator();
            while (iterator.hasNext()) {
                RHAAttributeWrite attributeWrite = iterator.next();
                boolean isMatch = attributeWrite.getFrameSequence().equals(rhaStatusResponse.getFrameSequence());
                if (isMatch) {
                    LOG.debug("Found status response for pending write.");
                    SimpleDescriptor sD = localDevice.nodeDescriptor.getSimpleDescriptor(attributeWrite.getEndpointID().getValue());
                    int clientOrServer = attributeWrite.getClusterServerClient().getValue();
                    int clusterId = attributeWrite.getClusterID().getValue();
                    ClusterDescriptor cD = sD.getClusterDescriptor(clientOrServer, clusterId);
                    AttributeID aid = attributeWrite.getAttributeID();
                    if (StatusEnum.ConcreteStatusEnum.SUCCESS.getCode() == rhaStatusResponse.getStatus().getCode()) {
                        AttributeRecord oldRecord = cD.getAttributeRecord(aid.getValue());
                        AttributeRecord newRecord = new AttributeRecord(cD, aid);
                        newRecord.attributePropertyBitmask = oldRecord.attributePropertyBitmask;
                        newRecord.attribute = attributeWrite.getAttribute();
                        cD.updateAttributeRecord(newRecord);
                    } else {
                        if (rhaStatusResponse.getStatus().getCode() == StatusEnum.ConcreteStatusEnum.NO_ENTRY_FOUND.getCode()) {
                            // continue skips the iterator.remove below, so this entry is kept for
                            // a later status.
                            continue;
                        }
                        AttributeRecord oldRecord = cD.getAttributeRecord(aid.getValue());
                        cD.updateAttributeRecord(oldRecord);
                    }

                    iterator.remove();
                }
            }
        }
    }

    /**
     * Called from the send listener. The request is resolved in
     * _updateFromZCLWriteAttributeResponse.
     */
    private void _updateFromZCLWriteAttributeRequest(RHAZCLWriteAttributeRequest frame) {
        pendingZCLWriteAttributeRequestList.add(frame);
    }

    /**
     * No sequence number is compared. One response therefore resolves every queued request with
     * the same node, endpoint, cluster and side, each against the same failed-record list.
     */
    private void _updateFromZCLWriteAttributeResponse(RHAZCLWriteAttributeResponse frame) {
        if (!pendingZCLWriteAttributeRequestList.isEmpty()) {
            Iterator<RHAZCLWriteAttributeRequest> iterator = pendingZCLWriteAttributeRequestList.iterator();
            while (iterator.hasNext()) {
                RHAZCLWriteAttributeRequest zclWriteAttributeRequest = iterator.next();
                boolean nodeIDMatch = zclWriteAttributeRequest.getDestinationNodeID().equals(frame.getNodeID());
                boolean endpointIDMatch = zclWriteAttributeRequest.getDestinationEndpoint().equals(frame.getEndpoint());
                boolean clusterIDMatch = zclWriteAttributeRequest.getClusterID().equals(frame.getClusterID());
                boolean clientOrServerMatch = zclWriteAttributeRequest.getClusterServerClient().equals(frame.getClusterServerClient());
                boolean isMatch = nodeIDMatch &&
                        endpointIDMatch &&
                        clusterIDMatch &&
                        clientOrServerMatch;
                if (isMatch) {
                    List<AttributeWriteRecord> writeRecordList = zclWriteAttributeRequest.getAttributeWriteRecordList().getValue();
                    List<AttributeWriteFailedRecord> failedRecordList = frame.getAttributeWriteFailedRecordList().getValue();
                    triggerWriteUpdates(zclWriteAttributeRequest.getDestinationNodeID(), zclWriteAttributeRequest.getDestinationEndpoint(),
                            zclWriteAttributeRequest.getClusterID(), (byte) zclWriteAttributeRequest.getClusterServerClient().getValue(),
                            writeRecordList, failedRecordList);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Searches by attribute ID. The first failed record that matches gives failure with its
     * status; no match means success.
     */
    private WriteStatus getWriteRecordStatusFromFailedWrites(AttributeWriteRecord writeRecord, List<AttributeWriteFailedRecord> failedRecordList) {
        for (AttributeWriteFailedRecord failedRecord : failedRecordList) {
            if (writeRecord.getAttributeId().equals(failedRecord.getAttributeId())) {
                return new WriteStatus(false, failedRecord.getZCLStatus());
            }
        }
        return new WriteStatus(true);
    }

    /**
     * Outcome of one attribute write: a success flag plus a ZCL status.
     */
    private static class WriteStatus {

        /**
         * Masked to 0..255 so that it can equal an unsigned UInt8 value even when the code is held
         * as a negative byte.
         */
        private static final short UNSUPPORTED_STATUS = (short) (ZCLStatusEnum.ConcreteZCLStatusEnum.UNSUPPORTED_ATTRIBUTE.getCode() & 0xFF);
        private final boolean isSuccessful;
        private final UInt8 status;

        public WriteStatus(boolean isSuccessful) {
            //This constructor is used when we can't set the status
            this(isSuccessful, new UInt8((short) 0xFF));
        }

        public WriteStatus(boolean isSuccessful, UInt8 status) {
            this.isSuccessful = isSuccessful;
            this.status = status;
        }

        public boolean isSuccessful() {
            return isSuccessful;
        }

        public UInt8 getStatus() {
            return status;
        }

        /**
         * Lets triggerWriteUpdates skip failed writes of unsupported attributes instead of
         * re-applying their record.
         */
        public boolean isUnsupportedAttribute() {
            return getStatus().getValue() == UNSUPPORTED_STATUS;
        }
    }

    /**
     * Queues only unicasts whose outcome is tracked. These are cluster-specific client-to-server
     * commands with APS acknowledgement requested and default response disabled, which the APS
     * acknowledgement resolves, and any general Write Attributes or Write Attributes Undivided.
     * Example: options bit 1 set with frame control 0x11 is queued; frame control 0x01 is not.
     */
    private void _updateFromZCLUnicast(RHASendZCLUnicast unicast) {
        boolean isAPSACKEnabled = unicast.getOptions().isBitSet(1);
        boolean isClusterSpecific = unicast.getFrameControl().isBitSet(0);
        boolean isClientToServer = !unicast.getFrameControl().isBitSet(3);
        boolean isDefaultResponseDisabled = unicast.getFrameControl().isBitSet(4);

        if (isAPSACKEnabled && isClusterSpecific && isClientToServer && isDefaultResponseDisabled) {
            pendingCommandList.add(new ZCLCommandPair(unicast));
        } else if (!isClusterSpecific) {
            short cmdId = unicast.getCommandID().getValue();
            if (cmdId == ZigBee.ZCLGeneralCommand.WRITE_ATTRIBUTES.getID(Short.class).shortValue() ||
                    cmdId == ZigBee.ZCLGeneralCommand.WRITE_ATTRIBUTES_UNDIVIDED.getID(Short.class).shortValue()) {
                pendingCommandList.add(new ZCLCommandPair(unicast));
            }
        }
    }

    /**
     * A successful send status is stored on the pair with the same frame sequence, which gives it
     * the transaction number used by later matching. A failed status drops the pair, so nothing
     * further updates its attributes.
     */
    private void _updateFromZCLSendStatus(RHAZCLSendStatus sendStatus) {
        if (!pendingCommandList.isEmpty()) {
            Iterator<ZCLCommandPair> iter = pendingCommandList.iterator();
            while (iter.hasNext()) {
                ZCLCommandPair pair = iter.next();
                RHASendZCLUnicast unicast = pair.getZCLUnicast();
                if (sendStatus.getFrameSequence().equals(unicast.getFrameSequence())) {
                    if (sendStatus.getStatus().getValue() == ZigBee.ZCLSendStatusEnum.Success.getStatus()) {
                        pair.setSendStatus(sendStatus);
                    } else {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Resolves queued writes whose send status carries the response's transaction number. The
     * write records come from the original request payload because the response lists only
     * failures. isServer is true when the request was not server-to-client, which selects side
     * code 1.
     */
    private void _updateFromWriteAttributesResponse(UInt8 transactionNum, byte[] payload) {
        if (!pendingCommandList.isEmpty()) {
            Iterator<ZCLCommandPair> iter = pendingCommandList.iterator();
            while (iter.hasNext()) {
                ZCLCommandPair zclPair = iter.next();
                if (responseMatchesRequest(transactionNum, zclPair)) {
                    RHASendZCLUnicast unicastRequest = zclPair.getZCLUnicast();
                    List<AttributeWriteRecord> writeRecordList = parseWriteAttributesRequestPayload(unicastRequest.getPayload().getValue());
                    List<AttributeWriteFailedRecord> failedRecordList = parseFailedWriteAttributeResponses(payload);
                    boolean isServer = !unicastRequest.getFrameControl().isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT.toInt());
                    triggerWriteUpdates(unicastRequest.getDestinationNodeID(), unicastRequest.getDestinationEndpoint(),
                            unicastRequest.getClusterID(), isServer ? (byte) 1 : (byte) 0,
                            writeRecordList, failedRecordList);
                    iter.remove();
                }
            }
        }
    }

    /**
     * A timeout brings no new value, so the existing record of each written attribute is
     * re-applied and attributes with no record are skipped. The pair is then dropped.
     */
    private void _updateFromZCLResponseTimeout(RHAZCLResponseTimeout frame) {
        if (!pendingCommandList.isEmpty()) {
            Iterator<ZCLCommandPair> iter = pendingCommandList.iterator();
            while (iter.hasNext()) {
                ZCLCommandPair zclPair = iter.next();
                UInt8 transactionNum = frame.getTransactionSequenceNumber();
                if (responseMatchesRequest(transactionNum, zclPair)) {
                    RHASendZCLUnicast unicastRequest = zclPair.getZCLUnicast();
                    List<AttributeWriteRecord> writeRecordList = parseWriteAttributesRequestPayload(unicastRequest.getPayload().getValue());
                    boolean isServer = !unicastRequest.getFrameControl().isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT.toInt());
                    triggerFailUpdateForAllWrites(unicastRequest.getDestinationNodeID(), unicastRequest.getDestinationEndpoint(),
                            unicastRequest.getClusterID(), isServer ? (byte) 1 : (byte) 0,
                            writeRecordList);
                    iter.remove();
                }
            }
        }
    }

    /**
     * Splits a Write Attributes payload into records of a two-byte attribute ID, a type byte and a
     * value. For a fixed type, the value is getDataTypeSize bytes. For a variable type, that size
     * is the width of a little-endian length prefix, followed by that many data bytes. Example:
     * prefix width 1 and length 3 give 2 + 1 + 3 + 1 = 7 bytes, the final 1 being the type byte.
     */
    private List<AttributeWriteRecord> parseWriteAttributesRequestPayload(byte[] writeRequestPayload) {
        List<AttributeWriteRecord> list = new ArrayList<>();
        int dataTypeOffset = 2;
        int endIndex;
        for (int index = 0; index < writeRequestPayload.length; index = endIndex) {
            //The data type follows the two-byte attribute id in the wrba
            int incrementalIndex = index + dataTypeOffset;
            short dataType = writeRequestPayload[incrementalIndex++];
            ZCLDataType zclDataType = ZCLDataType.getInstance(dataType);
            int dataTypeSize = zclDataType.getDataTypeSize();
            int startIndex = 0;
            endIndex = 0;
            if (zclDataType.isVariableType()) {
                int dataLength = 0;
                //Calculate the total size of bytes that are contained in value field
                for (int i = 0; i < dataTypeSize; i++) {
                    dataLength += (writeRequestPayload[incrementalIndex++] & 0xFF) << (8 * i);
                }
                startIndex = index;
                endIndex = startIndex + dataTypeOffset + dataTypeSize + dataLength + 1;
            } else {
                startIndex = index;
                // Example: a fixed type of size 2 makes a record of 2 + 2 + 1 = 5 bytes.
                endIndex = startIndex + dataTypeOffset + dataTypeSize + 1;
            }

            byte[] wrba = Arrays.copyOfRange(writeRequestPayload, startIndex, endIndex);
            AttributeWriteRecord writeRecord = new AttributeWriteRecord(wrba);
            list.add(writeRecord);
        }
        return list;
    }

    /**
     * A one-byte response is treated as every write succeeding and yields an empty list. Longer
     * payloads are cut into 3-byte records, and copyOfRange pads a trailing partial record with
     * zeros. Example: 6 bytes give two failed records.
     */
    private List<AttributeWriteFailedRecord> parseFailedWriteAttributeResponses(byte[] writeResponsePayload) {
        List<AttributeWriteFailedRecord> list = new ArrayList<>();
        if (writeAttributesFailed(writeResponsePayload)) {
            int recordSize = 3; //3 bytes per status record
            for (int index = 0; index < writeResponsePayload.length; index += recordSize) {
                byte[] recordBytes = Arrays.copyOfRange(writeResponsePayload, index, index + recordSize);
                AttributeWriteFailedRecord failedRecord = new AttributeWriteFailedRecord(recordBytes);
                list.add(failedRecord);
            }
        }
        return list;
    }

    private boolean writeAttributesFailed(byte[] payload) {
        return payload.length > 1;
    }

    /**
     * A pair can match only after a successful send status has supplied its transaction number.
     * Until then every response misses it.
     */
    private boolean responseMatchesRequest(UInt8 transactionNum, ZCLCommandPair zclPair) {
        Optional<RHAZCLSendStatus> sendStatusOptional = zclPair.getSendStatus();
        if (sendStatusOptional.isPresent()) {
            RHAZCLSendStatus sendStatus = sendStatusOptional.get();
            if (transactionNum.getValue() == sendStatus.getTransactionSequenceNumber().getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies one outcome per original write record, with failures looked up by attribute ID. A
     * successful write stores the written value with the old property bitmask. An
     * unsupported-attribute failure changes nothing.
     */
    private void triggerWriteUpdates(NodeId destNodeId, UInt8 destEndpointId, ClusterID clusterId, byte clientOrServer,
                                     List<AttributeWriteRecord> originalWriteRequests, List<AttributeWriteFailedRecord> failedWrites) {
        for (AttributeWriteRecord writeRecord : originalWriteRequests) {
            WriteStatus status = getWriteRecordStatusFromFailedWrites(writeRecord, failedWrites);
            ClusterDescriptor cD = getClusterDescriptor(destNodeId, destEndpointId, clientOrServer, clusterId);
            AttributeID aid = writeRecord.getAttributeId();
            if (status.isSuccessful()) {
                AttributeRecord oldRecord = cD.getAttributeRecord(aid.getValue());
                AttributeRecord newRecord = new AttributeRecord(cD, aid);
                newRecord.attributePropertyBitmask = oldRecord.attributePropertyBitmask;
                newRecord.attribute = writeRecord.getAttribute();
                cD.updateAttributeRecord(newRecord);
            } else if (!status.isUnsupportedAttribute()) { //On failure, re-apply the old record to trigger listeners.
                AttributeRecord oldRecord = cD.getAttributeRecord(aid.getValue());
                cD.updateAttributeRecord(oldRecord);
            }
        }
    }

    /**
     * Used on timeout. Only records that already exist are re-applied, so no record is created for
     * an attribute that was never seen.
     */
    private void triggerFailUpdateForAllWrites(NodeId destNodeId, UInt8 destEndpointId, ClusterID clusterId, byte clientOrServer,
                                               List<AttributeWriteRecord> originalWriteRequests) {
        for (AttributeWriteRecord writeRecord : originalWriteRequests) {
            ClusterDescriptor cD = getClusterDescriptor(destNodeId, destEndpointId, clientOrServer, clusterId);
            AttributeID aid = writeRecord.getAttributeId();
            Optional<AttributeRecord> oldRecord = cD.getAttributeRecordIfExists(aid.getValue());
            oldRecord.ifPresent(cD::updateAttributeRecord);
        }
    }

    /**
     * Matches only cluster-specific pairs with a recorded send status, by transaction number;
     * general write pairs wait for a write response or timeout instead. Only a zero status writes
     * the expected On/Off or Level Control state to the destination's cluster. The matched pair is
     * removed whatever the status.
     */
    private void _updateFromZCLAPSAcknowledgement(RHAZCLAPSAcknowledgement apsACK) {
        if (!pendingCommandList.isEmpty()) {
            Iterator<ZCLCommandPair> iter = pendingCommandList.iterator();
            while (iter.hasNext()) {
                ZCLCommandPair zclPair = iter.next();
                RHASendZCLUnicast unicast = zclPair.getZCLUnicast();
                boolean isClusterSpecific = unicast.getFrameControl().isBitSet(0);
                Optional<RHAZCLSendStatus> sendStatusOptional = zclPair.getSendStatus();
                if (isClusterSpecific && sendStatusOptional.isPresent()) {
                    RHAZCLSendStatus sendStatus = sendStatusOptional.get();
                    if (apsACK.getTransactionSequenceNumber().equals(sendStatus.getTransactionSequenceNumber())) {
                        byte status = (byte) (apsACK.getStatus().getValue() & 0xFF);
                        if (status == 0) {
                            ClusterID clusterID = unicast.getClusterID();
                            byte commandID = (byte) unicast.getCommandID().getValue();
                            byte[] payload = unicast.getPayload().getValue();
                            boolean isClientToServer = !unicast.getFrameControl().isBitSet(3);
                            // The command went client-to-server, so its effect is applied to the
                            // cluster with side code 1.
                            byte serverOrClient = isClientToServer ? (byte) 1 : 0;
                            ClusterDescriptor clusterDescriptor = getClusterDescriptor(unicast.getDestinationNodeID(),
                                    unicast.getDestinationEndpoint(), serverOrClient, clusterID);
                            if (clusterID.equals(OnOff.getClusterID()) && isClientToServer) {
                                handleOnOff(clusterDescriptor, commandID);
                            } else if (clusterID.equals(LevelControl.getClusterID()) && isClientToServer) {
                                handleLevelControl(clusterDescriptor, commandID, payload);
                            }
                        }
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Works on a copy of the stored record: ON sets true and OFF sets false. A missing value
     * starts as a new Boolean, and the record is stored only if the value changed.
     */
    private void handleOnOff(ClusterDescriptor clusterDescriptor, byte commandID) {
        AttributeRecord record = clusterDescriptor.getAttributeRecord(OnOff.Attribute.ON_OFF.getID());
        AttributeRecord newRecord = record.getCopy();
        com.telnoren.serial.types.Boolean onOff = (com.telnoren.serial.types.Boolean) newRecord.attribute.getValue();
        if (onOff == null) {
            onOff = new com.telnoren.serial.types.Boolean();
        }
        if (commandID == OnOff.Command.ON.getCommandID()) {

            onOff.setValue(true);
        } else if (commandID == OnOff.Command.OFF.getCommandID()) {
            onOff.setValue(false);
        } else {
            return; //toggle is unknown at this time
        }
        newRecord.attribute = new AnyType(onOff);
        if (!record.match(newRecord)) {
            clusterDescriptor.updateAttributeRecord(newRecord);
        }
    }

    /**
     * Handles only Move To Level. Payload byte 0 is the level and bytes 1-2 are the transition
     * time, and only the level is stored. A payload shorter than 3 bytes throws before the update
     * and is logged, leaving the record unchanged.
     */
    private void handleLevelControl(ClusterDescriptor clusterDescriptor, byte commandID, byte[] payload) {
        if (commandID == LevelControl.Command.MOVE_TO_LEVEL.getCommandID()) {
            try {
                AttributeRecord record = clusterDescriptor.getAttributeRecord(LevelControl.Attribute.CURRENT_LEVEL.getID());
                AttributeRecord newRecord = record.getCopy();
                UInt8 level = new UInt8();
                UInt16 transitionTime = new UInt16();
                level.setBytes(new byte[]{payload[0]});
                transitionTime.setBytes(new byte[]{payload[1], payload[2]});
                newRecord.attribute = new AnyType(level);
                if (!record.match(newRecord)) {
                    clusterDescriptor.updateAttributeRecord(newRecord);
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                LOG.error("Error While Handling Move To Level Command, Malformed Payload '{}'", SerialUtil.toHexString(payload), ex);
            }
        }
    }

    /**
     * Pairs a queued unicast with the send status that later confirms it. sendStatus stays null
     * until _updateFromZCLSendStatus sets it, and getSendStatus exposes that as an empty Optional.
     */
    private static class ZCLCommandPair {
        private final RHASendZCLUnicast unicast;
        private RHAZCLSendStatus sendStatus;

        public ZCLCommandPair(RHASendZCLUnicast unicast) {
            this.unicast = unicast;
        }

        public void setSendStatus(RHAZCLSendStatus sendStatus) {
            this.sendStatus = sendStatus;
        }

        public Optional<RHAZCLSendStatus> getSendStatus() {
            return Optional.ofNullable(sendStatus);
        }

        public RHASendZCLUnicast getZCLUnicast() {
            return unicast;
        }
    }
}
