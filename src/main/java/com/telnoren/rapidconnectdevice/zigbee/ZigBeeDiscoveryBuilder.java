/*
 * Builds the dialogue graphs that discover a ZigBee network over an RHA serial connection:
 * neighbour tables, 64-bit addresses, active endpoints, cluster lists, attribute lists and values,
 * manufacturer codes and supported commands. Each public build method creates a record and sends a
 * ZDO or ZCL unicast from an active entry. It then chains passive entries that wait for the send
 * status and the matching response, linked through frame-sequence and transaction-sequence
 * verdicts. Response handlers parse the payload into the record or its cluster descriptors. They
 * then either re-queue an earlier entry with a rewritten payload to fetch the next page, or let an
 * ending verdict or the callback close the record.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.DialogueUtilities;
import com.telnoren.dialogues.DialogueVerdict;
import com.telnoren.dialogues.DialogueVerdictAction;
import com.telnoren.rapidconnectconnections.DialogueUtils;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.DiscoverAttributeListRecord;
import com.telnoren.rapidconnectdevice.DiscoverAttributeValuesRecord;
import com.telnoren.rapidconnectdevice.DiscoverClusterListRecord;
import com.telnoren.rapidconnectdevice.DiscoverCommandEnum;
import com.telnoren.rapidconnectdevice.DiscoverEndpointListRecord;
import com.telnoren.rapidconnectdevice.DiscoverEui64Record;
import com.telnoren.rapidconnectdevice.DiscoverManufacturerCodeRecord;
import com.telnoren.rapidconnectdevice.DiscoverNodesRecord;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.MMBDevice;
import com.telnoren.rapidconnectdevice.NodeDescriptor;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.serial.rha.zclmessages.RHASendZCLUnicast;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseReceived;
import com.telnoren.serial.rha.zclmessages.RHAZCLSendStatus;
import com.telnoren.serial.rha.zdomessages.RHASendZDOUnicast;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseReceived;
import com.telnoren.serial.rha.zdomessages.RHAZDOSendStatus;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZCLStatusEnum;
import com.telnoren.serial.types.ZigBeeArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import belrarix.zigbee.ZigBee;
import belrarix.zigbee.zcl.ZCLDataType;

/**
 * Turns the abstract discovery requests of DiscoveryBuilder into RHA serial dialogues for ZigBee.
 * Every build method uses the inherited localDevice for its connection, and ZCL requests take the
 * endpoint of its first simple descriptor as their source endpoint. The two timeout fields are
 * read only by discoverCommands; the other builders pass the literal 15000 to their passive
 * entries.
 */
public class ZigBeeDiscoveryBuilder extends DiscoveryBuilder {
    
    /**
     * The neighbourtable property is put on the DiscoverNodes DefaultRecord for storing the neighboursTable table. The neighbour's table
     * stores a Map from the neighbour's {@link NodeId} (key) to the Neighbour's {@link IEEEAddress} (Value)
     */
    public static final String NEIGHBOURTABLE_FIELD = "neighbourtable";
    
    /**
     * Once more than this number of attributes has been added to a read attributes command, the command is
     * completed and a new one is started.
     */
    private static final int MAX_ATTRIBUTE_READ = 14;
    
    /**
     * The length of time in milliseconds given to receive the expected status response.
     */
    private final int statusResponseTimeoutMS;
    /** 
     * The length of time in milliseconds given to receive the expected ZCL command response.
     */
    private final int zclStatusResponseTimeout;

    /**
     * Constructs a builder object with default timeout values. This builder is for generating discover dialogues
     * and records for a local device.
     *
     * @param localDevice A device for which a dialogue and record will be generated. Can also be the local device.
     */
    public ZigBeeDiscoveryBuilder(MMBDevice localDevice) {
        // Defaults are 4000 for the status response and 20000 for the ZCL response. Only
        // discoverCommands hands the fields on, so changing them leaves the other dialogues as
        // they are.
        this(localDevice, 4000, 20000);
    }
    
    /**
     * Constructs a builder object with given timeout values. This builder is for generating discover dialogues
     * and records for a local device.
     *
     * @param localDevice                   A device to discover upon
     * @param statusResponseTimeoutMS       The maximum time allowed to receive a status response frame from a target node
     * @param zclStatusResponseTimeoutMS    The maximum time allowed to receive a zcl response from target node
     */
    public ZigBeeDiscoveryBuilder(MMBDevice localDevice, int statusResponseTimeoutMS, int zclStatusResponseTimeoutMS) {
        super(localDevice);
        // Only negative values are rejected, so a zero timeout is accepted and stored unchanged.
        if (statusResponseTimeoutMS < 0) {
            throw new IllegalArgumentException("Invalid Status Response Timeout of " + statusResponseTimeoutMS + ". Value Must Not Be Negative");
        }
        if (zclStatusResponseTimeoutMS < 0) {
            throw new IllegalArgumentException("Invalid ZCL Status Response Timeout of " + zclStatusResponseTimeoutMS + ". Value Must Not Be Negative");
        }
        this.statusResponseTimeoutMS = statusResponseTimeoutMS;
        this.zclStatusResponseTimeout = zclStatusResponseTimeoutMS;
    }

    @Override
    protected NodeDescriptor createNodeDescriptor(Object idObject) {
        // The id object must be a NodeId; any other type fails here with ClassCastException. Every
        // descriptor created here gets the same fixed ID string, whatever the node.
        ZigBeeNodeDescriptor nD = new ZigBeeNodeDescriptor((NodeId) idObject);
        nD.setID("ZigbeeDiscovery");
        return nD;
    }
    
    /**
     * Builds a Discover Nodes Dialogue
     *
     * @param idObject             A NodeId
     * @param startIndex           An Integer
     * @return A DialogueRecord
     */
    @Override
    public DiscoverNodesRecord discoverNodes(Object idObject, Integer startIndex, DefaultRecordCallback<DiscoverNodesRecord> callBack) {
        // The cast comes before the reserved-address check, so a non-NodeId argument fails with
        // ClassCastException rather than with the UnsupportedOperationException below.
        NodeId nodeId = (NodeId) idObject;
        // Discover Nodes is not supported on the reserved node address
        if (ZigBee.RESERVED_NODE_ADDRESS.equals(nodeId)) {
            throw new UnsupportedOperationException("Attempted Discover Nodes on " + ZigBee.RESERVED_NODE_ADDRESS.toString());
        }

        // The start index is part of the record ID, so pages requested from different start
        // indices get different IDs.
        String id = getId("Discover Nodes ", localDevice, nodeId, startIndex);
        DiscoverNodesRecord record = new DiscoverNodesRecord(id, callBack, null);

        RHASendZDOUnicast frame = new RHASendZDOUnicast();
        frame.setDestinationNodeID(nodeId);
        frame.setZDOCommandID(ZigBee.ZDOCommand.LQI_TABLE_REQUEST.getID());
        frame.setOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZDO_RESPONSE.toBitmap8());
        UInt8 tSN = new UInt8((short) 0);
        frame.setTransactionSequenceNumber(tSN);
        byte[] payload = new byte[2];
        payload[0] = 1;
        // Only the low eight bits of the index are sent, so 300 becomes 44, and a null startIndex
        // throws NullPointerException here. The LQI handler later overwrites this payload when
        // further pages are needed.
        payload[1] = startIndex.byteValue(); // start index
        OctetString oS = new OctetString(payload);
        frame.setPayload(oS);
        
        // firstEntry doubles as the loop-back target handed to createLQIResponseHandler. That
        // handler re-queues it with a new start index to fetch the next page of the table.
        DialogueEntry firstEntry = record.createActiveEntryAtStart(localDevice.connection, frame);
        
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        // The setup action runs before the send. The frame-sequence verdict's next list is filled
        // only once the send-status entry below exists, and that link is what ties the request to
        // its status frame.
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        firstEntry.verdictList.add(frameSequenceVerdict);

        RHAZDOSendStatus frame2 = new RHAZDOSendStatus();
        // Waits for the ZDO send status frame that matches the request's frame sequence. The
        // timeout here is the literal 15000, not statusResponseTimeoutMS.
        DialogueEntry entry = record.createNextPassiveEntryWithFailureHandler(firstEntry, localDevice.connection, 15000, frame2);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);

        DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZDOTransactionSequenceNumber();
        entry.verdictList.add(transactionSequenceVerdict);
        
        frameSequenceVerdict.next.add(entry);
        
        DialogueVerdict statusHandler = new DialogueVerdict();
        // A non-zero send status ends the dialogue early: the record is marked FAILED, the
        // dialogue is finished and the callback is applied directly. A zero status adds nothing
        // here; the path onward is the transaction-sequence verdict's next list, which holds the
        // response entry.
        statusHandler.verdictAction = (prev,alt,next) -> {
            if(prev.success) {
                RHAZDOSendStatus status = (RHAZDOSendStatus)prev.resultEventObject.eventObj;
                if(status.getSendStatus().getValue() != 0) {
                    StatusEnum statusEnum = new StatusEnum((byte)(status.getSendStatus().getValue() & 0xff));
                    LOG.info("LQI Table Request on Node {} Endpoint {} Failed. ZDO Status: {}, will attempt to retry",idObject.toString(),String.valueOf(startIndex),statusEnum.toString());
                    prev.record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    prev.record.dialogue.finish();
                    callBack.apply(record);
                }
            }
        };
        entry.verdictList.add(statusHandler);
        
        RHAZDOResponseReceived frame3 = new RHAZDOResponseReceived();
        // Waits for the ZDO response whose transaction sequence matches the one forwarded from the
        // send status.
        entry = record.createNextPassiveEntryWithFailureHandler(entry, localDevice.connection, 
                15000, frame3);

        // validate transaction id
        entry.matchActions.add(DialogueUtils.matchZDOTransactionSequence);

        // The LQI handler parses neighbour entries into the record's properties. It then either
        // loops back to firstEntry for the next page or queues its own next entries.
        DialogueVerdict responseVerdict = createLQIResponseHandler(firstEntry);
        entry.verdictList.add(responseVerdict);
        transactionSequenceVerdict.next.add(entry);

        // The closing NOP hangs off the response verdict, so it is reached through the next queue
        // that the LQI handler activates once no entries remain. It carries the ending verdict.
        entry = record.createNextNOP(responseVerdict, "End of DiscoverNodes");
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * Resolves a node ID to its 64-bit IEEE address with a single request. Both the status verdict
     * and the response verdict route failures through alt to the same closing entry, so the ending
     * verdict runs on success and on failure alike.
     */
    @Override
    public DiscoverEui64Record buildDiscoverEui64(NodeId nodeId, DefaultRecordCallback<DiscoverEui64Record> callback) {
        String id = getId("Discover Eui64 ", localDevice, nodeId);
        DiscoverEui64Record record = new DiscoverEui64Record(id, nodeId, callback);

        RHASendZDOUnicast frame = new RHASendZDOUnicast();
        frame.setDestinationNodeID(nodeId);
        frame.setZDOCommandID(ZigBee.ZDOCommand.IEEE_ADDR_REQUEST.getID());
        frame.setOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZDO_RESPONSE.toBitmap8());
        UInt8 tSN = new UInt8((short) 0);
        frame.setTransactionSequenceNumber(tSN);

        // Set Address
        byte[] payload = new byte[3];
        // The node ID's first two bytes are copied in the order getValue returns them, so the ID
        // must hold at least two bytes.
        byte[] nId = nodeId.getValue();
        payload[0] = nId[0];
        payload[1] = nId[1];
        payload[2] = 0; // Request single address
        OctetString oS = new OctetString();
        oS.setValue(payload);
        frame.setPayload(oS); // set complete payload
        
        // Send unicast
        DialogueEntry firstEntry = record.createActiveEntryAtStart(localDevice.connection, frame);
        

        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        firstEntry.verdictList.add(frameSequenceVerdict);

        RHAZDOSendStatus frame2 = new RHAZDOSendStatus();
        DialogueEntry entry = record.createNextPassiveEntryWithFailureHandler(firstEntry, localDevice.connection, 15000, frame2);
        frameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);

        DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZDOTransactionSequenceNumber();
        entry.verdictList.add(transactionSequenceVerdict);
        
        DialogueVerdict statusHandler = new DialogueVerdict();
        // handleZDOStatusResponse chooses between the verdict's next and alt queues. This entry's
        // onward path therefore depends on it as well as on the transaction-sequence verdict.
        statusHandler.verdictAction = ZigBeeDiscoveryBuilder::handleZDOStatusResponse;
        entry.verdictList.add(statusHandler);

        RHAZDOResponseReceived frame3 = new RHAZDOResponseReceived();
        // The response entry is chained after statusHandler and is also added to the
        // transaction-sequence verdict's next list below.
        entry = record.createNextPassiveEntryWithFailureHandler(statusHandler, localDevice.connection, 15000, frame3);

        // validate transaction id
        entry.matchActions.add(DialogueUtils.matchZDOTransactionSequence);

        DialogueVerdict responseVerdict = new DialogueVerdict();
        responseVerdict.verdictAction = ZigBeeDiscoveryBuilder::handleIEEEAddressResponse;
        entry.verdictList.add(responseVerdict);

        transactionSequenceVerdict.next.add(entry);

        // One NOP is the target of responseVerdict's next and of the alt queues of both handlers.
        // An error status, a short payload or a failed entry therefore still reaches the ending
        // verdict.
        entry = record.createNextNOP(responseVerdict, "End of DiscoverEUI");
        statusHandler.alt.add(entry);
        responseVerdict.alt.add(entry);
        DialogueVerdict endVerdict = record.useEndingVerdict();
        entry.verdictList.add(endVerdict);
        return record;
    }

    /**
     * Asks the node for its active endpoints; the response handler hands each endpoint number to
     * the record's node descriptor. As in the other ZDO builders, the transaction sequence number
     * is built as zero and the passive timeouts are the literal 15000.
     */
    @Override
    public DiscoverEndpointListRecord discoverEndpointList(Object idObject, DefaultRecordCallback<DiscoverEndpointListRecord> callBack) {
        NodeId nodeId = (NodeId) idObject;
        String id = getId("Discover Endpoint List ", localDevice, nodeId);
        DiscoverEndpointListRecord record = new DiscoverEndpointListRecord(this, id, nodeId, callBack);

        RHASendZDOUnicast frame = new RHASendZDOUnicast();
        frame.setDestinationNodeID(nodeId);
        frame.setZDOCommandID(ZigBee.ZDOCommand.ACTIVE_ENDPOINTS_REQUEST.getID());
        frame.setOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZDO_RESPONSE.toBitmap8());
        UInt8 tSN = new UInt8((short) 0);
        frame.setTransactionSequenceNumber(tSN);

        // Set Address
        byte[] payload = new byte[3];
        payload[0] = 2;
        byte[] nId = nodeId.getValue();
        payload[1] = nId[0];
        payload[2] = nId[1];
        OctetString oS = new OctetString(payload);
        frame.setPayload(oS); // set complete payload

        // Send unicast
        DialogueEntry firstEntry = record.createActiveEntryAtStart(localDevice.connection, frame);
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        firstEntry.verdictList.add(frameSequenceVerdict);

        RHAZDOSendStatus frame2 = new RHAZDOSendStatus();
        // This send-status entry is created with createNextPassiveEntry, while the response entry
        // below uses the variant with a failure handler.
        DialogueEntry entry = record.createNextPassiveEntry(firstEntry, localDevice.connection, 15000, frame2);
        frameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);

        DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZDOTransactionSequenceNumber();
        entry.verdictList.add(transactionSequenceVerdict);
        
        DialogueVerdict statusHandler = new DialogueVerdict();
        // Same status check as in discoverNodes: any non-zero send status is logged, the record is
        // marked FAILED, the dialogue is finished and the callback is applied.
        statusHandler.verdictAction = (prev,alt,next) -> {
            if(prev.success) {
                RHAZDOSendStatus status = (RHAZDOSendStatus)prev.resultEventObject.eventObj;
                if(status.getSendStatus().getValue() != 0) {
                    StatusEnum statusEnum = new StatusEnum((byte)(status.getSendStatus().getValue() & 0xff));
                    LOG.info("Active Endpoint Request on Node {} Failed. ZDO Status: {}, will attempt to retry",idObject.toString(),statusEnum.toString());
                    prev.record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    prev.record.dialogue.finish();
                    callBack.apply(record);
                }
            }
        };
        entry.verdictList.add(statusHandler);

        RHAZDOResponseReceived frame3 = new RHAZDOResponseReceived();
        entry = record.createNextPassiveEntryWithFailureHandler(entry, localDevice.connection, 15000, frame3);

        // validate transaction id
        entry.matchActions.add(DialogueUtils.matchZDOTransactionSequence);

        DialogueVerdict responseVerdict = new DialogueVerdict();
        // createActiveEndpointResponseHandler returns only an action, which is wrapped here in a
        // fresh verdict.
        responseVerdict.verdictAction = createActiveEndpointResponseHandler(record);
        entry.verdictList.add(responseVerdict);

        transactionSequenceVerdict.next.add(entry);

        // The ending verdict sits on the response entry after the parser, so it runs once the
        // endpoint list has been processed.
        DialogueVerdict endVerdict = record.useEndingVerdict();
        entry.verdictList.add(endVerdict);
        return record;
    }

    /**
     * Requests the simple descriptor of one endpoint. The record gets a fresh node descriptor from
     * createNodeDescriptor, and the response handler fills the record's simple descriptor with the
     * two cluster lists from the reply.
     */
    @Override
    public DiscoverClusterListRecord discoverClusterList(Object idObject, UInt8 endpointId, DefaultRecordCallback<DiscoverClusterListRecord> callBack) {
        NodeId nodeId = (NodeId) idObject;
        String id = getId("Discover Cluster List", localDevice, nodeId, endpointId);
        DiscoverClusterListRecord record = new DiscoverClusterListRecord(id, createNodeDescriptor(nodeId), nodeId, endpointId, callBack);

        RHASendZDOUnicast frame = new RHASendZDOUnicast();
        frame.setDestinationNodeID(nodeId);
        frame.setZDOCommandID(ZigBee.ZDOCommand.SIMPLE_DESCRIPTOR_REQUEST.getID());
        frame.setOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZDO_RESPONSE.toBitmap8());
        UInt8 tSN = new UInt8((short) 0);
        frame.setTransactionSequenceNumber(tSN);

        // Set Address
        byte[] payload = new byte[4];
        payload[0] = 3;
        byte[] nId = nodeId.getValue();
        payload[1] = nId[0];
        payload[2] = nId[1];
        // Only the low byte of the endpoint value is sent.
        payload[3] = (byte) (endpointId.getValue() & 0xff);
        OctetString oS = new OctetString(payload);
        frame.setPayload(oS); // set complete payload

        // Send unicast
        DialogueEntry firstEntry = record.createActiveEntryAtStart(localDevice.connection, frame);
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        firstEntry.verdictList.add(frameSequenceVerdict);
        RHAZDOSendStatus frame2 = new RHAZDOSendStatus();
        DialogueEntry entry = record.createNextPassiveEntryWithFailureHandler(firstEntry, localDevice.connection, 15000, frame2);
        frameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);

        DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZDOTransactionSequenceNumber();
        entry.verdictList.add(transactionSequenceVerdict);
        
        DialogueVerdict statusHandler = new DialogueVerdict();
        // Unlike the other ZDO status handlers, a zero status here queues next explicitly. That
        // queue holds the response entry created below from this verdict.
        statusHandler.verdictAction = (prev,next,alt) -> {
            if(prev.success) {
                RHAZDOSendStatus status = (RHAZDOSendStatus)prev.resultEventObject.eventObj;
                if(status.getSendStatus().getValue() != 0) {
                    StatusEnum statusEnum = new StatusEnum((byte)(status.getSendStatus().getValue() & 0xff));
                    LOG.info("Active Endpoint Request on Node {} Failed. ZDO Status: {}, will attempt to retry",idObject.toString(),statusEnum.toString());
                    prev.record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    prev.record.dialogue.finish();
                    callBack.apply(record);
                } else  {
                    prev.record.dialogue.addToActive(next);
                }
            }
        };
        entry.verdictList.add(statusHandler);
        
        RHAZDOResponseReceived frame3 = new RHAZDOResponseReceived();
        entry = record.createNextPassiveEntryWithFailureHandler(statusHandler, localDevice.connection, 15000, frame3);
        transactionSequenceVerdict.next.add(entry);

        // validate transaction id
        entry.matchActions.add(DialogueUtils.matchZDOTransactionSequence);

        DialogueVerdict responseVerdict = new DialogueVerdict();
        responseVerdict.verdictAction = createSimpleDescriptorResponseHandler(record);
        entry.verdictList.add(responseVerdict);
        
        DialogueVerdict endVerdict = record.useEndingVerdict();
        // The ending verdict follows the descriptor parser on the same entry.
        entry.verdictList.add(endVerdict);
        return record;
    }

    /**
     * Builds a DiscoverAttributes command for a given device/endpoint/cluster combination on its cluster side
     *
     * @param idObject              A NodeId
     * @param dstEndpointId         An UInt8
     * @param clusterSide           An enum representing if this is a client cluster or server cluster on the destination node.
     * @param clusterId             The Clusters Id in the UInt16 format on the given destination node
     * @param manufacturerCode      The Clusters manufacturerCode obtained by this node if known. Set to null for standard clusters.
     * @param turnOnAPSEncryption   A Boolean flag indicating whether or not to turn on APS Encryption for this command
     * @param callBack              The DialogueCallback to apply once the dialogue is completed success or fail
     * @return A DialogueRecord
     */
    @Override
    public ZigBeeDiscoverAttributeListRecord discoverAttributeList(Object idObject, UInt8 dstEndpointId, 
            ClusterSideEnum clusterSide, ClusterID clusterId, UInt16 manufacturerCode, boolean turnOnAPSEncryption,DefaultRecordCallback<DiscoverAttributeListRecord> callBack) {
        // Discovery starts at attribute ID 0 with the extended discover command. The response
        // handler loops back to firstEntry with a rewritten start ID until the node reports
        // completion. In between, it reads the values of each batch of discovered attributes.
        NodeId nodeId = (NodeId) idObject;

        // Every argument, including side, manufacturer code and encryption flag, goes into the ID,
        // so the same cluster queried with different options yields distinct records.
        String id = getId("Discover Attribute List", localDevice, nodeId, dstEndpointId, clusterId, clusterSide.getCode(), manufacturerCode, turnOnAPSEncryption);
        ZigBeeDiscoverAttributeListRecord record = new ZigBeeDiscoverAttributeListRecord
                (id, createNodeDescriptor(nodeId), nodeId, dstEndpointId, clusterSide, clusterId, manufacturerCode,
                		turnOnAPSEncryption, callBack);
        RHASendZCLUnicast frame = new RHASendZCLUnicast();
        frame.setDestinationNodeID(nodeId);
        frame.setDestinationEndpoint(dstEndpointId);
        frame.setLocalEndpoint(getLocalEndpoint());
        frame.setClusterID(clusterId);
        frame.setOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8());
        // The encryption flag chooses between the network-only and network-plus-APS levels. The
        // record keeps its own 0 or 1 copy, which the read requests built later use.
        frame.setEncryptionLevel((turnOnAPSEncryption) ? 
        		ZigBee.FrameConstants.ENCRYPTION_LEVEL_NETWORK_AND_APS.toUInt8() : 
        		ZigBee.FrameConstants.ENCRYPTION_LEVEL_NETWORK_ONLY.toUInt8());
        // A cluster counts as manufacturer specific when its ID is at or above
        // ZigBee.MIN_MANUFACTURER_CID. That single test drives both the frame-control bit and the
        // manufacturer code that is sent.
        boolean isManufacturerSpecific = isManufacturerSpecific(clusterId);
        final Bitmap8 frameControl = new Bitmap8();
        // Set the server to client direction bit for cluster side code 0
        if (clusterSide.getCode() == 0) {
            frameControl.setBit(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT.toInt());
        }
        if (isManufacturerSpecific) {
            frameControl.setBit(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_MANUFACTURER_COMMAND.toInt());
        }
        frame.setFrameControl(frameControl);
        if (isManufacturerSpecific && manufacturerCode != null)
            LOG.debug("DISCOVER USING MANUFACTUER CODE {}", SerialUtil.toHexString(manufacturerCode.getBytes(), false, true));
        // The supplied manufacturer code is used only for a manufacturer-specific cluster with a
        // non-null code. Every other case falls back to the default manufacturer ID, so a code
        // given for a standard cluster is ignored.
        frame.setManufacturerCode(isManufacturerSpecific  && manufacturerCode != null ? manufacturerCode : ZigBee.FrameConstants.DEFAULT_MANUFACTURER_ID.toUInt16());
        frame.setTransactionSequenceNumber(ZigBee.FrameConstants.DEFAULT_TRANSACTION_NUM.toUInt8());
        frame.setCommandID(ZigBee.ZCLGeneralCommand.DISCOVER_ATTRIBUTES_EXTENDED.getCommandID());
        // Payload as built: a leading byte, the start attribute ID in little-endian order (0
        // here), and the maximum count 0xFF. The response handler rewrites these same four bytes
        // for each later page.
        byte[] payload = new byte[4];
        payload[0] = 3;
        payload[1] = 0; // Attribute Id LSB
        payload[2] = 0; // Attribute Id MSB
        payload[3] = (byte) 0xFF;  // Maximum attribute identifiers
        frame.setPayload(new OctetString(payload));
        
        DialogueEntry firstEntry = record.createActiveEntryAtStart(localDevice.connection, frame);
        firstEntry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        firstEntry.verdictList.add(frameSequenceVerdict);
        
        RHAZCLSendStatus zclSendStatus = new RHAZCLSendStatus();
        DialogueEntry entry = record.createNextPassiveEntryWithFailureHandler(firstEntry, localDevice.connection, 15000, zclSendStatus);
        frameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);

        DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZCLTransactionSequenceNumber();
        entry.verdictList.add(transactionSequenceVerdict);
        
        DialogueVerdict statusHandler = new DialogueVerdict();
        // ZCL variant of the status check: the status byte is wrapped in a ZCLStatusEnum, and
        // anything but SUCCESS fails the record, finishes the dialogue and applies the callback.
        statusHandler.verdictAction = (prev,next,alt) -> {
            if(prev.success) {
                RHAZCLSendStatus status = (RHAZCLSendStatus)prev.resultEventObject.eventObj;
                ZCLStatusEnum statusCode = new ZCLStatusEnum((byte)(status.getStatus().getValue() & 0xff));
                if (statusCode.getCode() != ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.getCode()) {
                    LOG.info("Discover Attributes Extended Request on Node {} Endpoint {} Cluster {} Failed. ZDO Status: {} {}.",
                            idObject.toString(), dstEndpointId.toString(), clusterId.toString(),
                            String.format("0x%02X",statusCode.getCode()), statusCode.getLabel());
                    prev.record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    prev.record.dialogue.finish();
                    callBack.apply(record);
                }
            }
        };
        entry.verdictList.add(statusHandler);
        

        RHAZCLResponseReceived zclResponse = new RHAZCLResponseReceived();
        entry = record.createNextPassiveEntryWithFailureHandler(entry, localDevice.connection, 15000, zclResponse);
        transactionSequenceVerdict.next.add(entry);

        // The handler receives firstEntry as its loop target and adds it to its own next list. It
        // also gets the callback for the read-value requests it chains.
        DialogueVerdict responseVerdict = createDiscoverAttributesResponseHandler(firstEntry,callBack);
        entry.matchActions.add(DialogueUtils.matchZCLTransactionSequence);
        entry.verdictList.add(responseVerdict);

        
        // Runs after the response handler on the same entry and reports SUCCESS only once the
        // handler has set the completion flag. That happens when the node signals completion with
        // no reads queued, or on a default response other than the fallback case. When reads are
        // queued, the last read handler applies the callback instead.
        DialogueVerdict endVerdict = new DialogueVerdict();
        endVerdict.verdictAction = (previous,next,alt) -> {
        	if(record.isDiscoveryComplete()) {
        	    record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
        		callBack.apply(record);
        	}
        };
        entry.verdictList.add(endVerdict);
        return record;
    }

    /**
     * Builds a DialogueRecord with the given AttributeRecords. The dialogue record will check to see if any attribute records
     * should be combined before sending to the peripheral. The ReadAttributes command will be called with the lengths
     * of attributes not exceeding the size allowed by RHA. Each generated ReadAttribute command stores copies of the
     * read attribute records in the DialogueRecord's results if the command was successful.
     *
     * @param attributeRecords      The attribute records to read
     * @param turnOnAPSEncryption   Turns APS encryption on for each read attributes command request
     * @param callback              The callback to apply when the DialogueRecord has completed
     * @return The DialogueRecord
     */
    @Override
    public DiscoverAttributeValuesRecord discoverAttributeValues(Collection<AttributeRecord> attributeRecords,
                                                                 boolean turnOnAPSEncryption, DefaultRecordCallback<DiscoverAttributeValuesRecord> callback) {
    	
        // A null collection throws NullPointerException here. An empty one is rejected because the
        // chain below needs at least one request to attach the ending verdict to.
        if (attributeRecords.size() == 0) {
            throw new IllegalArgumentException("Attribute List Size Of 0 is invalid. Number of Attributes must be greater than 0.");
        }
        
        // The ID lists the node, endpoint, side, cluster and each attribute ID of every group.
        String id = getIDFromAttributeRecords(attributeRecords);
        DiscoverAttributeValuesRecord record = new DiscoverAttributeValuesRecord(id, attributeRecords, callback);
        DialogueEntry entry = null;
        // Records are grouped per node, endpoint, cluster and side, and each group becomes one or
        // more read commands. Groups come out in hash-map order, which sets the order in which the
        // commands are sent.
        List<DiscoverAttributeValueHelper> valueHelperList = DiscoverAttributeValueHelper.getAttributeValueHelpers(attributeRecords);

        for (DiscoverAttributeValueHelper value : valueHelperList) {
            List<RHASendZCLUnicast> unicastList = createReadAttributesUnicast(value, turnOnAPSEncryption);
            for (RHASendZCLUnicast unicast : unicastList) {
                DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
                // entry threads the whole chain: each new active entry follows the previous
                // command's response entry, so commands go out one at a time in list order.
                if(entry != null) {
                    entry = record.createNextActiveEntry(entry, localDevice.connection, unicast);
                } else {
                    entry = record.createActiveEntryAtStart(localDevice.connection, unicast);
                }
                entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
                
                entry.verdictList.add(frameSequenceVerdict);

                RHAZCLSendStatus sendStatus = new RHAZCLSendStatus();
                entry = record.createNextPassiveEntryWithFailureHandler(entry,localDevice.connection,15000,sendStatus);
                frameSequenceVerdict.next.add(entry);
                entry.matchActions.add(DialogueUtils.matchFrameSequence);

                DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZCLTransactionSequenceNumber();
                entry.verdictList.add(transactionSequenceVerdict);

                DialogueVerdict statusHandler = new DialogueVerdict();
                // A failed ZCL send status aborts the whole chain, not just this command. The
                // record becomes FAILED, the dialogue finishes and the callback runs with whatever
                // results were gathered so far.
                statusHandler.verdictAction = (prev,next,alt) -> {
                    if(prev.success) {
                        RHAZCLSendStatus status = (RHAZCLSendStatus)prev.resultEventObject.eventObj;
                        ZCLStatusEnum statusCode = new ZCLStatusEnum((byte)(status.getStatus().getValue() & 0xff));
                        if (statusCode.getCode() != ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.getCode()) {
                            LOG.info("Discover Attributes Extended Request on Node {} Endpoint {} Cluster {} Failed. ZDO Status: {} {}.",
                                    unicast.getDestinationNodeID().toString(),
                                    unicast.getDestinationEndpoint().toString(),
                                    unicast.getClusterID().toString(),
                                    String.format("0x%02X",statusCode.getCode()), statusCode.getLabel());
                            prev.record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                            prev.record.dialogue.finish();
                            callback.apply(record);
                        }
                    }
                };
                entry.verdictList.add(statusHandler);

                RHAZCLResponseReceived responseReceived = new RHAZCLResponseReceived();
                entry = record.createNextPassiveEntryWithFailureHandler(entry,localDevice.connection,15000,responseReceived);
                transactionSequenceVerdict.next.add(entry);
                entry.matchActions.add(DialogueUtils.matchZCLTransactionSequence);

                DialogueVerdict responseHandler = new DialogueVerdict();
                // Parses a read-attributes response into result copies. Each attribute in the
                // payload is a two-byte ID and a status byte, followed on success by a data type
                // byte and the value. Failed statuses are stored through addFailedAttribute.
                responseHandler.verdictAction = (prev,next,alt) -> {
                    if(prev.success) {
                        RHAZCLResponseReceived response = (RHAZCLResponseReceived) prev.resultEventObject.eventObj;
                        // update values from command
                        if (response.getCommandID().getValue() == ZigBee.ZCLGeneralCommand.READ_ATTRIBUTES_RESPONSE.getID(Short.class)) {
                            byte[] payload = response.getPayload().getValue();
                            int index = 0;
                            // Three bytes (ID plus status) must remain to start an attribute, so a
                            // trailing fragment shorter than that is ignored.
                            while (index + 3 <= payload.length) {
                                byte[] attributeIDBA = new byte[2];
                                attributeIDBA[0] = payload[index++];
                                attributeIDBA[1] = payload[index++];
                                AttributeID attributeID = new AttributeID();
                                attributeID.setBytes(attributeIDBA);
                                byte status = payload[index++];
                                if(status == ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.getCode()) {
                                    // A success status with no type byte left after it ends
                                    // parsing.
                                    if (index >= payload.length) {
                                        break;
                                    }
                                    byte attributeDataType = payload[index++];
                                    ZCLDataType dataType = ZCLDataType.getInstance(attributeDataType);
                                    int length = 0;
                                    if(dataType != null) {
                                        // For the listed variable types, the code reads
                                        // getDataTypeSize bytes as a little-endian length prefix.
                                        // If that size were 1 and the prefix byte 0x05, length
                                        // would be 5. Other types take their fixed size as the
                                        // length.
                                        switch(dataType) {
                                            case OCTET_STRING:
                                            case LONG_OCTET_STRING:
                                            case CHARACTER_STRING:
                                            case LONG_CHARACTER_STRING:
                                            case ZIGBEEARRAY:
                                            case STRUCT:
                                                // variable length types carry a little endian length prefix
                                                int dataTypeLength = dataType.getDataTypeSize();
                                                // A prefix wider than what remains sets length to
                                                // -1. This break leaves only the switch; the check
                                                // after it then stops the loop.
                                                if (dataTypeLength < 0 || dataTypeLength > payload.length - index) {
                                                    length = -1;
                                                    break;
                                                }
                                                for(int i = 0; i < dataTypeLength; i++) {
                                                    length += (payload[index++] & 0xff) << (8*i);
                                                }
                                                break;
                                            default:
                                                length = dataType.getDataTypeSize();
                                        }
                                        // Parsing stops when the value would run past the payload,
                                        // so a truncated response keeps the attributes parsed
                                        // before it.
                                        if (length < 0 || length > payload.length - index) {
                                            break;
                                        }

                                        byte [] contents = new byte[length];
                                        System.arraycopy(payload,index,contents,0,contents.length);
                                        index+=contents.length;
                                        AnyType anyType = dataType.getInstance(contents);

                                        // Only the first request record with a matching attribute
                                        // ID receives the value, as a copy. IDs in the response
                                        // that match no record are skipped.
                                        for (AttributeRecord rec : value.getAttributeRecords()) {
                                            if (rec.attributeId.equals(attributeID)) {
                                                AttributeRecord newRecord = rec.getCopy();
                                                newRecord.attribute.setBytes(anyType.getBytes());
                                                record.resultAttributeRecords.add(newRecord);
                                                break;
                                            }
                                        }
                                    }
                                }
                                else {
                                    // A failure is recorded against a copy of the matching record,
                                    // together with the raw status byte. The failed attribute
                                    // carries no value bytes, so parsing moves straight on to the
                                    // next ID.
                                    for (AttributeRecord rec : value.getAttributeRecords()) {
                                        if (rec.attributeId.equals(attributeID)) {
                                            AttributeRecord newRecord = rec.getCopy();
                                            record.addFailedAttribute(newRecord,status);
                                            break;
                                        }
                                    }
                                }
                            }
                        // a default response is only logged
                        } else if(response.getCommandID().getValue() == ZigBee.ZCLGeneralCommand.DEFAULT_RESPONSE.getID(Short.class)
                                && response.getPayload().getValue().length >= 2) {
                            // A default response needs at least two bytes, the command ID and the
                            // status, and it changes no results.
                            byte[] payload = response.getPayload().getValue();
                            byte commandID = payload[0];
                            byte status = payload[1];
                            LOG.trace("Default Response Received: CommandID '{}', Status '{}'",String.format("0x%02X",commandID), String.format("0x%02X",status));
                        }
                    }
                };
                entry.verdictList.add(responseHandler);
            }
        }
        
        // entry is non-null here because a non-empty collection produces at least one read
        // command. The ending verdict is added only to the final response entry.
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * Reads the node's node descriptor and takes the manufacturer code from it. The record starts
     * with an empty UInt16 that the response handler fills.
     */
    @Override
    public DiscoverManufacturerCodeRecord discoverManufacturerCode(Object idObject, DefaultRecordCallback<DiscoverManufacturerCodeRecord> callback) {
        NodeId nodeId = (NodeId) idObject;
        String id = getId("Discover Manufacturer Code",localDevice,idObject);
        DiscoverManufacturerCodeRecord record = new DiscoverManufacturerCodeRecord(id,nodeId,new UInt16(),callback);
        
        RHASendZDOUnicast unicast = new RHASendZDOUnicast();
        unicast.setDestinationNodeID(nodeId);
        unicast.setZDOCommandID(ZigBee.ZDOCommand.NODE_DESC_REQUEST.getID());
        Bitmap8 options = new Bitmap8();
        // The options bitmap has only bit 2 set, the same bit that createReadAttributesUnicast
        // sets on its response options.
        options.setBit(2);
        unicast.setOptions(options);
        
        OctetString os = new OctetString();
        // The payload is just the node ID bytes, in the order getValue returns them.
        os.setValue(nodeId.getValue());
        unicast.setPayload(os);
        
        DialogueEntry entry = record.createActiveEntryAtStart(localDevice.connection,unicast);
        entry.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
        
        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
        entry.verdictList.add(frameSequenceVerdict);
        
        RHAZDOSendStatus sendStatus = new RHAZDOSendStatus();
        entry = record.createNextPassiveEntry(entry, localDevice.connection, 15000, sendStatus);
        frameSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchFrameSequence);

        DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZDOTransactionSequenceNumber();
        entry.verdictList.add(transactionSequenceVerdict);
        
        DialogueVerdict statusHandler = new DialogueVerdict();
        statusHandler.verdictAction = (prev, alt, next) -> {
            if (prev.success) {
                RHAZDOSendStatus status = (RHAZDOSendStatus) prev.resultEventObject.eventObj;
                if (status.getSendStatus().getValue() != 0) {
                    StatusEnum statusEnum = new StatusEnum((byte) (status.getSendStatus().getValue() & 0xff));
                    LOG.info("Active Endpoint Request on Node {} Failed. ZDO Status: {}, will attempt to retry", idObject.toString(), statusEnum.toString());
                    prev.record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                    prev.record.dialogue.finish();
                    callback.apply(record);
                }
            }
        };
        entry.verdictList.add(statusHandler);
        
        RHAZDOResponseReceived responseFrame = new RHAZDOResponseReceived();
        // The response entry is built with createNextPassiveEntry. Its verdict below finishes the
        // dialogue and applies the callback itself, so no ending verdict is attached.
        entry = record.createNextPassiveEntry(entry,localDevice.connection,15000,responseFrame);
        transactionSequenceVerdict.next.add(entry);
        entry.matchActions.add(DialogueUtils.matchZDOTransactionSequence);
        
        DialogueVerdict responseVerdict = new DialogueVerdict();
        responseVerdict.verdictAction = (prev,next,alt) -> {
            if(prev.success) {
                RHAZDOResponseReceived response = (RHAZDOResponseReceived)prev.resultEventObject.eventObj;
                byte[] payload = response.getPayload().getValue();
                // if response code is a success
                if(payload.length > 7 && payload[0] == ZigBee.ZDPEnumerations.SUCCESS.getValue()) {
                    record.manufacturerCode.setBytes(new byte[] {payload[6],payload[7]});
                    record.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
                }
            }
            // The dialogue is finished and the callback applied whether or not the response
            // parsed, even when the entry itself did not succeed. The callback must therefore
            // check the record's status.
            prev.record.dialogue.finish();
            callback.apply(record);
        };
        entry.verdictList.add(responseVerdict);
        
        return record;
    }

    /**
     * Repeats discover-commands requests until the node reports that discovery is complete. Each
     * round adds the returned command IDs to the record and moves the start ID past the last one
     * returned.
     */
    @Override
    public DiscoverCommandRecord discoverCommands(Object id, UInt8 endpointID,
                                                  DiscoverCommandEnum typeOfCommands, ClusterID clusterID,
                                                  ClusterSideEnum clusterSide, boolean turnOnAPSEncryption,
                                                  DefaultRecordCallback<DiscoverCommandRecord> callback) {
        // Every argument except the encryption flag must be non-null. An id that is not a NodeId
        // is rejected with IllegalArgumentException rather than failing at the cast.
        Objects.requireNonNull(id);
        Objects.requireNonNull(endpointID);
        Objects.requireNonNull(typeOfCommands);
        Objects.requireNonNull(clusterID);
        Objects.requireNonNull(clusterSide);
        Objects.requireNonNull(callback);
        
        if (!(id instanceof NodeId)) {
            throw new IllegalArgumentException(String.format("Invalid ID Type %s, requires NodeId", id.getClass()));
        }
        
        NodeId destinationNodeID = (NodeId) id;
        String name = getId("DiscoverCommandRecord", id, endpointID, clusterSide, typeOfCommands);
        DiscoverCommandRecord record = new DiscoverCommandRecord(name, clusterID, clusterSide, typeOfCommands, callback);
        record.addStartingVerdict(new DialogueVerdict("Start", (prev, next, alt) -> record.LOG.info("Starting Discover Commands {} For Cluster {}, ClusterSide {} on NodeID {}, Endpoint {}",
                typeOfCommands.name(), SerialUtil.toFormattedHexString(clusterID.getBytes(), true), clusterSide.toString(),
                SerialUtil.toFormattedHexString(destinationNodeID.getValue(), true),
                SerialUtil.toFormattedHexString(endpointID.getBytes(), true))));
        
        byte maxCommandIdentifier = -1; // 255
        DialogueEntry startEntry = record.createNOPAtStart("Discover Command Start Entry");
        // The start verdict only queues next. It is passed to constructSendZclUnicast below as the
        // point the unicast entries start from.
        DialogueVerdict startEntryVerdict = new DialogueVerdict((prev, next, alt) -> {
            record.addToActive(next);
        });
        startEntry.verdictList.add(startEntryVerdict);
        UInt8 destinationEndpointID = endpointID;
        UInt8 localEndpointID = getLocalEndpoint();
        // The response options come from ZigBee.ResponseOption rather than from a raw bit. The
        // encryption level follows the same network or network-plus-APS choice as in
        // discoverAttributeList.
        Bitmap8 options = ZigBee.ResponseOption.getOption(ZigBee.ResponseOption.RESPONSE_RECEIVED_BIT_POS);
        UInt8 encryptionLevel = turnOnAPSEncryption ? ZigBee.FrameConstants.ENCRYPTION_LEVEL_NETWORK_AND_APS.toUInt8() :
                ZigBee.FrameConstants.ENCRYPTION_LEVEL_NETWORK_ONLY.toUInt8();
        
        ZigBee.FrameControlBuilder frameControl = new ZigBee.FrameControlBuilder();
        frameControl.zclGeneralCommand();
        // The server side is addressed client-to-server and any other side code server-to-client;
        // the frame is built as a ZCL general command.
        if (clusterSide.getCode() == ClusterSideEnum.ConcreteClusterSideEnum.SERVER.getCode()) {
            frameControl.clientToServer();
        } else {
            frameControl.serverToClient();
        }
        
        Bitmap8 frameControlMap = frameControl.create();
        UInt8 transactionSequenceNumber = new UInt8();
        
        // COMMANDS_GENERATED requests the generated list; any other value of typeOfCommands
        // selects the received variant.
        UInt8 commandID = typeOfCommands == DiscoverCommandEnum.COMMANDS_GENERATED ? ZigBee.ZCLGeneralCommand.DISCOVER_COMMANDS_GENERATED.getCommandID() :
                ZigBee.ZCLGeneralCommand.DISCOVER_COMMANDS_RECEIVED.getCommandID();
        OctetString payload = new OctetString();
        // Initial payload: start command 0 and maximum count 0xFF. The response verdict rewrites
        // it through the unicast parameters for later rounds.
        payload.setValue(new byte[]{0, maxCommandIdentifier});
        // The connection and the field name together form the key under which each round stores
        // its completion flag for the loop condition.
        Object memberID = localDevice.connection;
        String discoverCompleteField = "discoverComplete";
        // constructSendZclUnicast is the only call here that receives the configured timeouts. It
        // returns the response entry together with access to the latest response and to the
        // request parameters.
        ZCLUnicastEntryInformation unicastEntryInformation = ZigbeeCommandBuilder.constructSendZclUnicast(record, startEntryVerdict,
                localDevice.connection, destinationNodeID, destinationEndpointID, localEndpointID, clusterID, options, encryptionLevel,
                frameControlMap, null, transactionSequenceNumber, commandID, payload, this.statusResponseTimeoutMS,
                this.zclStatusResponseTimeout);
        DialogueEntry discoverCommandReceivedEntry = unicastEntryInformation.getEntry();
        // discoverComplete starts true, so a failed entry, an absent response or an unexpected
        // command ID ends the loop.
        DialogueVerdict responseVerdict = new DialogueVerdict("Discover Complete Verdict", (prev, next, alt) -> {
            boolean discoverComplete = true;
            if (prev.success) {
                Optional<RHAZCLResponseReceived> val = unicastEntryInformation.getResponse();
                if (val.isPresent()) {
                    RHAZCLResponseReceived responseReceived = val.get();
                    if (responseReceived.getCommandID().getValue() == ZigBee.ZCLGeneralCommand.DISCOVER_COMMANDS_RECEIVED_RESPONSE.getID(Short.class) ||
                            responseReceived.getCommandID().getValue() == ZigBee.ZCLGeneralCommand.DISCOVER_COMMANDS_GENERATED_RESPONSE.getID(Short.class)) {
                        byte[] ba = responseReceived.getPayload().getValue();
                        int index = 0;
                        // Byte 0 is the completion flag, where zero means more commands remain,
                        // and an empty payload counts as complete. For example, payload 00 01 02
                        // 05 gives not complete and the commands 0x01, 0x02 and 0x05.
                        discoverComplete = ba.length == 0 || ba[index++] != 0;
                        Byte lastDiscoveredCommand = null;
                        // Each remaining byte is one command ID, read as unsigned and added to the
                        // record.
                        while (index < ba.length) {
                            lastDiscoveredCommand = ba[index++];
                            UInt8 discoveredCommandID = new UInt8((short) (lastDiscoveredCommand & 0xFF));
                            // Add the command that was discovered
                            record.addCommand(discoveredCommandID);
                        }
                        // Continue the next request from the command after the last one discovered
                        Byte startingCommand = lastDiscoveredCommand;
                        // With the example above, the next request payload becomes {0x06, 0xFF}.
                        // If no command IDs came back, the payload stays as it was.
                        if (startingCommand != null) {
                            unicastEntryInformation.getParameters().ifPresent(param -> param.getPayload()
                                    .setValue(new byte[]{(byte) (startingCommand + 1), maxCommandIdentifier}));
                        }
                    }
                }
            }
            // The reset happens on every path, failure included, before the flag is stored.
            unicastEntryInformation.reset();
            // Store whether discovery is complete for the loop condition
            record.storeProperty(discoverComplete, memberID, discoverCompleteField);
        });
        discoverCommandReceivedEntry.verdictList.add(responseVerdict);
        
        // The loop from startEntry to the response entry repeats while the stored flag is false. A
        // missing flag is read as false, which also repeats the loop.
        record.createConditionalLoop(startEntry, discoverCommandReceivedEntry, rec -> {
            return !record.getProperty(Boolean.class, memberID, discoverCompleteField).orElse(Boolean.FALSE);
        });
        
        // The end NOP follows the response entry and is reached once the loop condition stops
        // repeating.
        DialogueEntry endEntry = record.createNextNOP(discoverCommandReceivedEntry, "End Entry For Discover Commands");
        endEntry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * Builds the verdict that parses one page of an LQI table response. Each neighbour's node ID
     * and IEEE address go into the neighbour table property and the node ID list. While entries
     * remain, the request at loopBack is sent again from the next start index.
     */
    public DialogueVerdict createLQIResponseHandler(final DialogueEntry loopBack) {
        DialogueVerdict verdict = new DialogueVerdict((previous,next,alt) -> {
            if(previous.success) {
                DefaultRecord rec = (DefaultRecord) previous.record;
                RHAZDOResponseReceived zdo = (RHAZDOResponseReceived)previous.resultEventObject.eventObj;
                byte[] payload = zdo.getPayload().getValue();
                int sI = -1;
                // check success
                if(payload.length > 3 && payload[0] == ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.getCode()) {
                    int index = 1;
                    // Total entries, start index and the count in this page are read as unsigned
                    // values from bytes 1 to 3; entries begin at byte 4.
                    int totalEntries = payload[index] & 0xff;
                    index++;
                    int startIndex = payload[index] & 0xff;
                    index++;
                    int listCount = payload[index] & 0xff;
                    // get the neighbour's table
                    HashMap<NodeId,IEEEAddress> neighbourtable =
                            ((HashMap<NodeId, IEEEAddress>) rec.getProperty(previous.connection, NEIGHBOURTABLE_FIELD).orElse(new HashMap<NodeId, IEEEAddress>()));
                    // The neighbour table above is read from the record's properties under the
                    // entry's connection, or is a new map when none is stored. The node ID list
                    // must already be stored on the record under itself with key nodeIdlist, or
                    // Optional.get throws NoSuchElementException.
                    List<NodeId> nodeIdList = (List<NodeId>) rec.getProperty(rec, "nodeIdlist").get();
                    index++;
                    // Each neighbour entry takes 22 bytes. A page whose count promises more
                    // entries than the payload holds stops at the last complete entry.
                    for(int i = 0; i < listCount && index + 22 <= payload.length; i++) {
                        // The first eight bytes are copied but replaced before use. The next eight
                        // form the IEEE address and the following two the node ID, and the last
                        // four bytes of the entry are skipped.
                        byte[] temp = Arrays.copyOfRange(payload, index, index + 8);
                        index += 8;
                        temp = Arrays.copyOfRange(payload, index, index + 8);
                        index += 8;
                        IEEEAddress ieeeAddress = new IEEEAddress(temp);
                        temp = Arrays.copyOfRange(payload, index, index + 2);
                        index += 2;
                        NodeId nodeId = new NodeId(temp);
                        index++; // skip
                        index++; // skip
                        index++; // skip
                        index++; // skip
                        // add to the neighbour table, logging duplicates
                        if(neighbourtable.put(nodeId,ieeeAddress) != null) {
                            rec.LOG.error("Duplicate NodeId {} in neighbour table.",nodeId);
                        }
                        nodeIdList.add(nodeId);
                    }
                    // request the next entries if more remain
                    if(startIndex + listCount < totalEntries) {
                        sI = (startIndex & 0xff) + (listCount & 0xff);
                        RHASendZDOUnicast unicast = (RHASendZDOUnicast)loopBack.operand;
                        OctetString os = unicast.getPayload();
                        os.setValue(new byte [] {(byte)(sI & 0xff)});
                        unicast.setPayload(os);
                        // reset dialogue object
                        DialogueUtilities.resetAllOnPath(loopBack, previous);
                        // add loopBack to active
                        rec.dialogue.addToActive(loopBack);
                    } else {
                        rec.dialogue.addToActive(next);
                    }
                } else {
                    // Generic response to not SUCCESS return
                    ZigBee.ZDPEnumerations zdoStatus =  ZigBee.ZDPEnumerations.getInstance(payload[0]);
                    // A non-success status is only logged, with an empty label when the code is
                    // unknown; neither next nor loopBack is queued.
                    String statusString = zdoStatus != null ? zdoStatus.toString() : "";
                    previous.record.LOG.info("LQI Response status {} {}",String.format("0x%02X",(byte)(payload[0] & 0xff)),statusString);
                }
            }// TODO failure response
        });
        return verdict;
    }
    
    /**
     * Returns an action that reads an active-endpoints response through previous.record: a status
     * byte, the endpoint count at byte 3 and one endpoint byte each from byte 4 onward.
     */
    public DialogueVerdictAction createActiveEndpointResponseHandler(final DiscoverEndpointListRecord dELRecord) {
        return (previous,next,alt) -> {
            if(previous.success) {
                DiscoverEndpointListRecord rec = (DiscoverEndpointListRecord)previous.record;
                RHAZDOResponseReceived zdo = (RHAZDOResponseReceived)previous.resultEventObject.eventObj;
                byte[] payload = zdo.getPayload().getValue(); 
                if(payload.length > 3 && payload[0] == ZigBee.ZDPEnumerations.SUCCESS.getValue()) {
                    // The loop stops at the declared count or at the payload end, whichever comes
                    // first. For example, count 2 with bytes 01 0A gives endpoints 1 and 10, each
                    // passed to the node descriptor's getSimpleDescriptor without keeping the
                    // result.
                    for(int i = 0; i < (payload[3] & 0xff) && 4 + i < payload.length; i++) {
                        UInt8 endpoint = new UInt8((short)(payload[4+i] & 0xff));
                    	rec.nodeDescriptor.getSimpleDescriptor(endpoint.getValue());
                    }
                } else {
                    // A failure status, or a payload of three bytes or fewer, is only logged.
                    LOG.warn("Discovery failure code {} in {}",String.format("0x%02X",(byte)(payload[0] & 0xff)),rec.id);
                }
            }// TODO failure response
        };
    }
    
    /**
     * Returns an action that fills the record's simple descriptor from a simple-descriptor
     * response. It reads the endpoint ID from byte 4, then a first cluster list whose count is at
     * byte 10, then a second list after it.
     */
    public DialogueVerdictAction createSimpleDescriptorResponseHandler(final DiscoverClusterListRecord dCLRecord) {
        return (previous,next,alt) -> {
            if(previous.success) {
                DiscoverClusterListRecord rec = (DiscoverClusterListRecord)previous.record;
                RHAZDOResponseReceived zdo = (RHAZDOResponseReceived)previous.resultEventObject.eventObj;
                byte[] payload = zdo.getPayload().getValue();
                // More than ten bytes and a success status are needed before any field is read.
                if(payload.length > 10 && payload[0] == ZigBee.ZDPEnumerations.SUCCESS.getValue()) {
                    UInt8 endpoint = new UInt8((short)(payload[4] & 0xff));
                    rec.simpleDescriptor.endpointId = endpoint;
                    // parse payload
                    int number_of_clusters = (payload[10] & 0xff);
                    int index = 11;
                    int cid = 0;
                    // Cluster IDs are little-endian pairs, so count 2 followed by 00 00 06 00
                    // yields clusters 0x0000 and 0x0006. The first list's descriptors are created
                    // with side code 1.
                    for(int i = 0; i < number_of_clusters && index + 1 < payload.length; i++) {
                        cid = (payload[index] & 0xff) + ((payload[index+1] & 0xff) << 8);
                        index+=2;
                        ClusterID clusterId = new ClusterID(cid);
                        ClusterDescriptor cD = new ClusterDescriptor(rec.simpleDescriptor,(byte)1,clusterId);
                        rec.simpleDescriptor.updateClusterDescriptor(cD);
                    }
                    
                    // The second count is read only if a byte remains and is otherwise taken as 0;
                    // its clusters get side code 0.
                    number_of_clusters = index < payload.length ? (payload[index] & 0xff) : 0;
                    index++;
                    cid = 0;
                    for(int i = 0; i < number_of_clusters && index + 1 < payload.length;i++) {
                        cid = (payload[index] & 0xff) + ((payload[index+1] & 0xff) << 8);
                        index+=2;
                        ClusterID clusterId = new ClusterID(cid);
                        ClusterDescriptor cD = new ClusterDescriptor(rec.simpleDescriptor,(byte)0,clusterId);
                        rec.simpleDescriptor.updateClusterDescriptor(cD);    
                    }
                } else {
                    LOG.warn("Simple Descriptor Response status {} in {}",String.format("0x%02X",(byte)(payload[0] & 0xff)),rec.id);
                }
            }// TODO failure response
        };
    }
    
    /**
     * Builds the verdict that handles each discover-attributes reply. It records the discovered
     * attributes on the cluster descriptor and chains read-attribute requests for them. Until the
     * node reports completion, it re-queues loopNext with a new start ID, or with the non-extended
     * command.
     */
    public DialogueVerdict createDiscoverAttributesResponseHandler(DialogueEntry loopNext,
            DefaultRecordCallback<DiscoverAttributeListRecord> callback) {
        DialogueVerdict dv = new DialogueVerdict();
        dv.verdictAction = (previous,next,alt) -> {
            if(previous.success) {
                ZigBeeDiscoverAttributeListRecord rec = (ZigBeeDiscoverAttributeListRecord)previous.record;
                DialogueEntry firstEntry = null;
                DialogueEntry dE = null;
                RHAZCLResponseReceived zcl = (RHAZCLResponseReceived)previous.resultEventObject.eventObj;
                byte[] payload = zcl.getPayload().getValue();
            	boolean isDiscoveryComplete = false;
            	boolean isDiscoverAttributeResponse = false;
            	boolean discoverAttributeExtendedFailed = false;
	        	// The reply may be either the extended or the plain response, because a node that
	        	// rejects the extended command is asked again with the plain one.
	        	boolean discoverAttributeExtendedResponse = ZigBee.ZCLGeneralCommand.DISCOVER_ATTRIBUTES_EXTENDED_RESPONSE.getID(Short.class) == zcl.getCommandID().getValue();
	        	boolean discoverAttributeResponse = ZigBee.ZCLGeneralCommand.DISCOVER_ATTRIBUTES_RESPONSE.getID(Short.class) == zcl.getCommandID().getValue();
	        	AttributeID lastDiscoveredAttribute = new AttributeID(0);

                if(discoverAttributeExtendedResponse || discoverAttributeResponse) {
                    // The attribute records belong to the cluster they are stored in.
                    ClusterDescriptor cD = rec.clusterDescriptor;
                    // Byte 0 is the completion flag: non-zero means no attributes remain beyond
                    // this reply.
                    isDiscoveryComplete = payload[0] != 0; // TODO if isDiscoveryComplete is false than rec.setDiscoveryComplete(false)
                	isDiscoverAttributeResponse = true;
                    // Read rest of payload this contains multiple attributes
                    int index = 1;
                    int aid = 0;
                    List<AttributeRecord> attributeRecordsList = new ArrayList<>();
                    // Extended records carry an extra property byte, so they take four bytes (ID,
                    // type, property) instead of three.
                    int recordSize = discoverAttributeExtendedResponse ? 4 : 3;
                    // Example extended reply: 00 | 00 00 20 01 | 05 00 21 03 is not complete and
                    // yields attribute IDs 0x0000 and 0x0005. The last one becomes
                    // lastDiscoveredAttribute.
                    while(index + recordSize <= payload.length) {
                        aid = (payload[index] & 0xff) + ((payload[index+1] & 0xff) << 8);
                        AttributeID aID = new AttributeID(aid);
                        index+=2;
                        // Get data type
                        ZCLDataType zclDataType;
                        byte dataType = payload[index++];
                        zclDataType = ZCLDataType.getInstance(dataType);
                        AttributeRecord aR = null;
                        if(discoverAttributeExtendedResponse) {
                            byte property = payload[index++];
                            Bitmap8 propertyBitmask = new Bitmap8(new byte []{property});
                            // The record is stored on the cluster descriptor at once, before any
                            // value is read. The data type's getInstance provides the empty
                            // attribute value.
                            aR = new AttributeRecord(cD,aID,propertyBitmask, zclDataType.getInstance());
                        } else {
                            aR = new AttributeRecord(cD,aID, zclDataType.getInstance());
                        }
                        rec.clusterDescriptor.updateAttributeRecord(aR);
                        attributeRecordsList.add(aR);
            			lastDiscoveredAttribute = aID;
            			rec.addDiscoveredAttribute(lastDiscoveredAttribute);
                    }
                    // if any attributes were discovered then attempt to read the values
                    List<RHASendZCLUnicast> unicastList = createReadAttributesUnicastList(rec,attributeRecordsList);
                    // Counts the outstanding reads for this batch. The handler whose decrement
                    // reaches zero decides completion, so responses may finish in any order.
                    AtomicInteger readRequests = new AtomicInteger(unicastList.size());
                    boolean isComplete = isDiscoveryComplete;
                    for(RHASendZCLUnicast unicast : unicastList) {
                        if(firstEntry == null) {
                            // The first read entry hangs off a fresh verdict rather than off this
                            // entry. It is queued explicitly at the end of this handler.
                            firstEntry = rec.createNextActiveEntry(new DialogueVerdict(), previous.connection, unicast);
                            dE = firstEntry;
                        } else {
                            dE = rec.createNextActiveEntry(dE, previous.connection, unicast);
                        }
                        dE.setupActions.add(DialogueUtils.defaultRhaSerialSetup);
                        DialogueVerdict frameSequenceVerdict = DialogueUtils.createForwardFrameSequence();
                        dE.verdictList.add(frameSequenceVerdict);

                        RHAZCLSendStatus zclSendStatus = new RHAZCLSendStatus();
                        dE = rec.createNextPassiveEntry(dE, previous.connection, 15000, zclSendStatus);
                        frameSequenceVerdict.next.add(dE);
                        dE.matchActions.add(DialogueUtils.matchFrameSequence);
                        DialogueVerdict transactionSequenceVerdict = DialogueUtils.createForwardZCLTransactionSequenceNumber();
                        dE.verdictList.add(transactionSequenceVerdict);

                        RHAZCLResponseReceived responseFrame = new RHAZCLResponseReceived();
                        dE = rec.createNextPassiveEntry(dE, previous.connection, 15000, responseFrame);
                        transactionSequenceVerdict.next.add(dE);
                        dE.matchActions.add(DialogueUtils.matchZCLTransactionSequence);
                        
                        DialogueVerdict responseHandler = new DialogueVerdict();
                        // Each read response updates the cluster descriptor. When the last read of
                        // a batch completes and the node had reported completion, this handler
                        // marks the record complete and SUCCESS and applies the callback.
                        responseHandler.verdictAction = (prev,nextQueue,altQueue) -> {
                            RHAZCLResponseReceived response = (RHAZCLResponseReceived)prev.resultEventObject.eventObj;
                            updateFromReadAttributeResponse(response,rec);
                            if(readRequests.decrementAndGet() == 0 && isComplete) {
                                rec.setDiscoveryComplete(true);
                                rec.status = DialogueRecord.DialogueStatusEnum.SUCCESS;
                                callback.apply(rec);
                            }
                        };
                        dE.verdictList.add(responseHandler);
                    }
                    // With no reads to chain, a completed reply only sets the flag. The end
                    // verdict in discoverAttributeList, which comes next on the same entry, then
                    // applies the callback.
                    if(unicastList.isEmpty() && isDiscoveryComplete) {
                    	rec.setDiscoveryComplete(true);
                    }
                } else if (zcl.getCommandID().equals(ZigBee.ZCLGeneralCommand.DEFAULT_RESPONSE.getCommandID()) && payload.length >= 2) {
                    byte cId = payload[0];
                    ZCLStatusEnum zSE = new ZCLStatusEnum(payload[1]);
                    // Only an UNSUPPORTED_GENERAL_COMMAND reply to the extended command triggers
                    // the fallback. loopNext becomes dE so that the continuation below runs, and
                    // the start ID is set back to 0.
                    if (cId == ZigBee.ZCLGeneralCommand.DISCOVER_ATTRIBUTES_EXTENDED.getID() &&
                            zSE.getCode() == ZCLStatusEnum.ConcreteZCLStatusEnum.UNSUPPORTED_GENERAL_COMMAND.getCode()) {
	            		isDiscoverAttributeResponse = true;
                        discoverAttributeExtendedFailed = true;
	            		dE = loopNext;
	            		rec.setLastDiscoveredAttribute(lastDiscoveredAttribute);
	            	} else {
	            		// Any other default response ends discovery as complete.
	            		rec.setDiscoveryComplete(true);
	            	}
	            	LOG.warn("Discovery default response from ZCL Command {} status {} in {}",SerialUtil.toHexString(cId,2),zSE.toString(),rec.id);
                }
                // The continuation runs only when dE was set, that is, when reads were chained or
                // the fallback was chosen.
                if(dE != null) {
                    if(isDiscoverAttributeResponse && !isDiscoveryComplete) {
                        if(next!=null) {
                        	// Paging stops once the number of distinct discovered IDs reaches the
                        	// maximum of 255. In that case the next queue is still activated
                        	// below, but without a rewritten payload.
                        	int total = rec.getMaximumAttributeIDValue();
                            int currentIndex = rec.getCurrentIndex();
                        	if(currentIndex < total) {
        	                	rec.setLastDiscoveredAttribute(lastDiscoveredAttribute);
        	                	// The payload is rewritten only when loopNext's operand is a ZCL
        	                	// unicast. The object changed is the one held in loopNext's
        	                	// resultEventObject.
        	                	if(loopNext.operand instanceof RHASendZCLUnicast) {
                                    RHASendZCLUnicast zclUnicast =(RHASendZCLUnicast)loopNext.resultEventObject.eventObj;
                                    // if discover attributes extended is not supported then revert to discover attributes.
                                    if (discoverAttributeExtendedFailed) {
                                        // On fallback, the command switches to plain discover
                                        // attributes and the start ID stays at 0. Otherwise the
                                        // start moves one past the last discovered ID, so 0x0005
                                        // becomes 0x0006.
                                        zclUnicast.setCommandID(ZigBee.ZCLGeneralCommand.DISCOVER_ATTRIBUTES.getCommandID());
                                    } else {
                                        rec.incrementLastDiscoveredAttributeID();
                                    }

        	                		// The rebuilt four-byte payload has the same leading byte as
        	                		// the first request, the start ID bytes in the order getBytes
        	                		// returns them, and the first byte of the 255 maximum.
        	                		byte [] payloadBA = new byte[4];
        	                		byte [] attributeIDBA = rec.getLastDiscoveredAttribute().getBytes();
        	                		byte [] lenBA = rec.getMaximumAttributeIds().getBytes();
        	                		payloadBA[0] = 0x03;
        	                		payloadBA[1] = attributeIDBA[0];
        	                		payloadBA[2] = attributeIDBA[1];
        	                		payloadBA[3] = lenBA[0];
        	                		OctetString oS = new OctetString(payloadBA);
        	                		zclUnicast.setPayload(oS);
        	                	}
                        	}
                        	// The next queue contains loopNext through dv.next below. Its entries
                        	// are reset before being queued again, and this entry is reset as
                        	// well.
                        	next.forEach(entry -> entry.reset());
                            previous.record.dialogue.addToActive(next);
                            previous.reset();
                        } else if(alt != null){
                            // With no next queue, alt is activated instead.
                            previous.record.dialogue.addToActive(alt);
                        }
                    }
                    // The chained read requests are queued alongside the re-queued discovery
                    // request.
                    if(firstEntry != null) {// TODO ensure that the close condition is called properly. This dialogue should call a called close when it is completed with no more data to read.
                        previous.record.dialogue.addToActive(firstEntry);
                    }
                }
            }// TODO failure response
        };
        // Adding loopNext here is what puts the discovery request into the next queue that the
        // action above re-activates.
        dv.next.add(loopNext);
        return dv;
    }

    /**
     * Updates the ClusterDescriptor on a AttributeRecord based on the Response given from a ReadAttribute command
     *
     * @param response      The ReadAttribute response
     * @param record        The record whose ClusterDescriptor AttributeRecord values are updated from the response
     */
	private void updateFromReadAttributeResponse(RHAZCLResponseReceived response,DiscoverAttributeListRecord record) {
		// Only read-attributes responses are processed. For each success, the new value replaces
		// the cluster descriptor's stored record when match reports a difference.
		if(response.getCommandID().getValue()  == ZigBee.ZCLGeneralCommand.READ_ATTRIBUTES_RESPONSE.getID(Short.class)) {
			byte [] payload = response.getPayload().getValue();
			int index = 0;
			// At least three bytes must remain, for an ID and a status. A failed status advances
			// one byte past the status, since such attributes carry no value.
			while(index + 2 < payload.length) {
		        AttributeID attributeID = new AttributeID((payload[index] & 0xff) + ((payload[index+1] & 0xff) << 8));
		        index+=2;
		        if(payload[index] == ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.getCode()) {
			        index++;
		        	// Get previous attribute record
		        	AttributeRecord oldAR = record.clusterDescriptor.getAttributeRecord(attributeID.getValue());
		        	// Create a Attribute Record for the new value
					AttributeRecord newAR = getAttributeRecordFromPayload(record.clusterDescriptor,attributeID,payload,index);
					// if no match update attribute record
					if(!oldAR.match(newAR)) {
						record.clusterDescriptor.updateAttributeRecord(newAR);
					}
					// The index advances by the length the new value reports from the data type
					// position, so the next ID is read after it.
					index+=newAR.attribute.getTypeLength(payload, index);
		        } else {
		        	index++;
		        }
			}
		}
	}
	

	/**
	 * Creates an AttributeRecord from the byte array given and the ClusterDescriptor given.
	 * 
	 * @param clusterDescriptor     The ClusterDescriptor of the new {@link AttributeRecord}
	 * @param attributeID           The AttributeID of the new AttributeRecord
	 * @param payload               The payload representing the AnyType Attribute for the AttributeRecord
	 * @param index                 The index of the start of the anyType field
	 */
    private AttributeRecord getAttributeRecordFromPayload(ClusterDescriptor clusterDescriptor,AttributeID attributeID,byte [] payload,int index) {
        // The byte at index is the data type. Its instance reports the value's length from the
        // payload, and that many bytes, starting at the type byte, are copied into it.
        ZCLDataType zclDataType = ZCLDataType.getInstance(payload[index]);
        AnyType val = zclDataType.getInstance();
        int length = val.getTypeLength(payload, index);
        val.setBytes(Arrays.copyOfRange(payload, index, index + length));
        AttributeRecord newAR = new AttributeRecord(clusterDescriptor,attributeID);
        newAR.attribute = val;
		return newAR;
	}
	
	/**
	 * Gathers the read target from the record's cluster descriptor chain. The node ID comes from
	 * the node descriptor, and Optional.get throws if the descriptor has no NodeId. The SERVER
	 * side is read client-to-server.
	 */
	private List<RHASendZCLUnicast> createReadAttributesUnicastList(ZigBeeDiscoverAttributeListRecord rec,List<AttributeRecord> attributeIDList) {
		NodeId nodeId = rec.clusterDescriptor.simpleDescriptor.nodeDescriptor.getID(NodeId.class).get();
		UInt8 endpointID = rec.clusterDescriptor.simpleDescriptor.endpointId;
		ClusterID clusterID = rec.clusterDescriptor.clusterId;
		boolean isClientToServer = rec.clusterDescriptor.clientOrServer ==  ClusterSideEnum.ConcreteClusterSideEnum.SERVER.getCode();
		UInt16 manufacturerCode = rec.manufacturerCode;
		boolean manufacturerSpecificCluster = isManufacturerSpecific(clusterID);
		return createReadAttributesUnicast(nodeId,endpointID,clusterID,isClientToServer,rec.encryptionLevel,manufacturerSpecificCluster,manufacturerCode,attributeIDList);
	}

	/**
	 * Splits the attribute list into read commands. Fixed-size attributes are packed together,
	 * while each variable-size attribute, or one whose type is unknown, gets a command of its own.
	 */
	private List<RHASendZCLUnicast>  createReadAttributesUnicast(NodeId destinationNodeID, UInt8 destinationEndpointID, ClusterID clusterID,
             boolean isClientToServer, UInt8 encryptionLevel, boolean manufacturerSpecificCluster,
             UInt16 manufacturerCode, List<AttributeRecord> attributeList) {
        List<RHASendZCLUnicast> unicastList = new ArrayList<>();
        RHASendZCLUnicast unicast = createReadAttributesUnicast(destinationNodeID,destinationEndpointID,clusterID,isClientToServer,encryptionLevel,manufacturerSpecificCluster,manufacturerCode);
        
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int numOfAttributes = 0;
            for (AttributeRecord record : attributeList) {
                AttributeID attributeID = record.attributeId;
                // An attribute without a known data type is treated as variable and read alone.
                boolean isVariable = record.getZCLDataType().map(ZCLDataType::isVariableType).orElse(true);
                // The limit is checked before an ID is added, so one command holds up to 15
                // fixed-size IDs; 20 fixed attributes give commands of 15 and 5.
                if (numOfAttributes > MAX_ATTRIBUTE_READ) {
                    OctetString os = new OctetString();
                    os.setValue(bos.toByteArray());
                    unicast.setPayload(os);
                    unicastList.add(unicast);
                    unicast = createReadAttributesUnicast(destinationNodeID, destinationEndpointID, clusterID, isClientToServer, encryptionLevel, manufacturerSpecificCluster, manufacturerCode);
                    numOfAttributes = 0;
                    bos.reset();
                }
                // variable length attributes are read in their own command
                if(isVariable) {
                    // A variable-size attribute's command carries only its two-byte ID. It is
                    // added to the list ahead of the batch that is still being filled.
                    OctetString os = new OctetString();
                    os.setValue(record.attributeId.getBytes());
                    RHASendZCLUnicast variableTypeUnicast = createReadAttributesUnicast(destinationNodeID, destinationEndpointID, clusterID, isClientToServer, encryptionLevel, manufacturerSpecificCluster, manufacturerCode);
                    variableTypeUnicast.setPayload(os);
                    unicastList.add(variableTypeUnicast);
                } else {
                    bos.write(attributeID.getBytes());
                    numOfAttributes++;
                }
            }
            // The pending batch is added only if it has IDs, so when every attribute is variable
            // the first prepared command is not added.
            if (bos.size() > 0) {
                OctetString os = new OctetString();
                os.setValue(bos.toByteArray());
                unicast.setPayload(os);
                unicastList.add(unicast);
            }
            
        } catch (IOException e) {
            // This should never happen
            LOG.trace("Cannot Build Unicast", e);
            return Collections.emptyList();
        }
        return unicastList;
    }
	
	/**
	 * Read targets come from the helper group. The manufacturer code is that of the first record's
	 * node descriptor, and the encryption level is 1 or 0 from the flag.
	 */
	private List<RHASendZCLUnicast> createReadAttributesUnicast(DiscoverAttributeValueHelper value,boolean turnOnAPSEncryption) {
	    boolean isClientToServer = value.getClusterSideEnum().getCode() == ClusterSideEnum.ConcreteClusterSideEnum.SERVER.getCode();
	    NodeId nodeId = value.getNodeID();
	    UInt8 endpointID = value.getEndpointID();
	    ClusterID clusterID = value.getClusterID();
	    boolean isManufacturerSpecific = isManufacturerSpecific(clusterID);
	    UInt16 manufacturerCode = value.getAttributeRecords().iterator().next().clusterDescriptor.simpleDescriptor.nodeDescriptor.getManufacturerCode();
	    UInt8 encryptionLevel = new UInt8((short) (turnOnAPSEncryption ? 1 : 0));
	    return createReadAttributesUnicast(nodeId, endpointID, clusterID, isClientToServer, encryptionLevel, isManufacturerSpecific, manufacturerCode, value.getAttributeRecords());
    }
	    
	/**
	 * Builds one read-attributes command without a payload, which callers set. Frame-control bit 2
	 * and the manufacturer code are set only for manufacturer-specific clusters, bit 3 only for
	 * server-to-client reads, and bit 4 in every case.
	 */
	private RHASendZCLUnicast createReadAttributesUnicast(NodeId destinationNodeID, UInt8 destinationEndpointID, ClusterID clusterID,
                                                          boolean isClientToServer, UInt8 encryptionLevel, boolean manufacturerSpecificCluster,
                                                          UInt16 manufacturerCode) {
	    RHASendZCLUnicast unicast = new RHASendZCLUnicast();
	    unicast.setDestinationNodeID(destinationNodeID);
        unicast.setDestinationEndpoint(destinationEndpointID);
        // The local endpoint is the first simple descriptor's, the same rule that getLocalEndpoint
        // follows.
        UInt8 localEndpointID = localDevice.nodeDescriptor.getSimpleDescriptors().iterator().next().endpointId;
        unicast.setLocalEndpoint(localEndpointID);
        unicast.setClusterID(clusterID);
        Bitmap8 responseOptions = new Bitmap8();
        responseOptions.setBit(2);
        unicast.setOptions(responseOptions);
        unicast.setEncryptionLevel(encryptionLevel);
        
        Bitmap8 frameControl = new Bitmap8();
        if(manufacturerSpecificCluster) {
            frameControl.setBit(2);
            unicast.setManufacturerCode(manufacturerCode);
        }
        if(!isClientToServer) {
            frameControl.setBit(3);
        }
        frameControl.setBit(4);
        unicast.setFrameControl(frameControl);
        // TODO set RHA transaction id static counter
        
        unicast.setCommandID(ZigBee.ZCLGeneralCommand.READ_ATTRIBUTES.getCommandID());
        return unicast;
	}
	
	/**
	 * IDs at or above ZigBee.MIN_MANUFACTURER_CID count as manufacturer specific.
	 */
	private boolean isManufacturerSpecific(ClusterID clusterID) {
	    return (clusterID.getValue() >= ZigBee.MIN_MANUFACTURER_CID.getValue());
	}
	

	/**
	 * Builds the ID for a values record from the same grouping the dialogue uses, so the order of
	 * its parts follows the hash-map order of the groups.
	 */
	private String getIDFromAttributeRecords(Collection<AttributeRecord> attributeRecords) {
	    List<DiscoverAttributeValueHelper> helpers = DiscoverAttributeValueHelper.getAttributeValueHelpers(attributeRecords);
	    List<String> idList = new ArrayList<>();
	    idList.add("Discover Attribute Values");
	    idList.add(localDevice.toString());
	    for(DiscoverAttributeValueHelper value : helpers) {
	        idList.add(value.getNodeID().toString());
	        idList.add(value.getEndpointID().toString());
	        idList.add(value.getClusterSideEnum().toString());
	        idList.add(value.getClusterID().toString());
	        idList.addAll(value.attributeRecords.stream()
	                .map(record -> record.attributeId.toString())
	                .collect(Collectors.toList()));
	    }
	    // The list is passed to getId as an object array.
	    return getId(idList.stream().toArray());
	}

	/**
	 * Uses the first simple descriptor's endpoint; an empty descriptor set throws
	 * NoSuchElementException.
	 */
	private UInt8 getLocalEndpoint() {
	    return localDevice.nodeDescriptor.getSimpleDescriptors().iterator().next().endpointId;
    }

    /**
     * Helper class grouping attribute records per node, endpoint, cluster and cluster side. Because ZigBee has a limited
     * frame size, the attribute ID lists returned by {@link #getAttributeIDLists()} hold at most 10 attribute IDs each.
     */
    public static class DiscoverAttributeValueHelper {
        /**
         * The key fields of one group. attributeRecords is the grouped list as it was passed in,
         * assigned without copying.
         */
        private final NodeId nodeID;
        private final UInt8 endpointID;
        private final ClusterID clusterID;
        private final ClusterSideEnum clusterSide;
        private final List<AttributeRecord> attributeRecords;

        private static final int MAX_ATTRIBUTES_PER_REQUEST = 10;

        public DiscoverAttributeValueHelper(NodeId nodeID, UInt8 endpointID, ClusterID clusterID,
                                    ClusterSideEnum clusterSideEnum,
                                    List<AttributeRecord> attributeRecords) {
            this.nodeID = nodeID;
            this.endpointID = endpointID;
            this.clusterID = clusterID;
            this.clusterSide = clusterSideEnum;
            this.attributeRecords = attributeRecords;
        }

        public NodeId getNodeID() {
            return nodeID;
        }

        public UInt8 getEndpointID() {
            return endpointID;
        }

        public ClusterID getClusterID() {
            return clusterID;
        }

        public ClusterSideEnum getClusterSideEnum() {
            return clusterSide;
        }

        /**
         * Masks the side code to an unsigned byte.
         */
        public UInt8 getClusterSideAsUInt8() {
            return new UInt8((short) (clusterSide.getCode() & 0xFF));
        }

        public List<AttributeRecord> getAttributeRecords() {
            return attributeRecords;
        }

        /**
         * Splits the records into arrays of at most ten IDs, so 23 records give 10, 10 and 3. An
         * empty record list still returns one empty array.
         */
        public List<ZigBeeArray<AttributeID>> getAttributeIDLists() {
            List<ZigBeeArray<AttributeID>> arrayList = new LinkedList<>();
            List<AttributeID> attributeIDList = new LinkedList<>();
            for (AttributeRecord record : getAttributeRecords()) {
                if (attributeIDList.size() == MAX_ATTRIBUTES_PER_REQUEST) {
                    arrayList.add(new ZigBeeArray<>(AttributeID.class, 1, attributeIDList));
                    attributeIDList = new LinkedList<>();
                }
                attributeIDList.add(record.attributeId);
            }
            // The last list is appended whether it is partial or empty.
            arrayList.add(new ZigBeeArray<>(AttributeID.class, 1, attributeIDList));
            return arrayList;
        }

        private static NodeId getNodeId(AttributeRecord record) {
            return record.clusterDescriptor.simpleDescriptor.nodeDescriptor.getID(NodeId.class).get();
        }

        /**
         * Groups records with four nested groupingBy collectors (node ID, endpoint, cluster ID,
         * side code) and flattens them into one helper per combination. Each record needs a full
         * descriptor chain with a NodeId, since getNodeId calls Optional.get.
         */
        public static List<DiscoverAttributeValueHelper> getAttributeValueHelpers(Collection<AttributeRecord> attributeRecords) {
            return attributeRecords.stream()
                    .collect(
                            Collectors.groupingBy(record -> getNodeId(record),
                                    Collectors.groupingBy(record -> record.clusterDescriptor.simpleDescriptor.endpointId,
                                            Collectors.groupingBy(record -> record.clusterDescriptor.clusterId,
                                                    Collectors.groupingBy(record -> record.clusterDescriptor.clientOrServer)))
                            )
                    )
                    .entrySet().stream().flatMap(nodeIDMap -> {
                        NodeId nodeId = nodeIDMap.getKey();
                        return nodeIDMap.getValue().entrySet().stream().flatMap(endpointMap -> {
                            UInt8 endpointID = endpointMap.getKey();
                            return endpointMap.getValue().entrySet().stream().flatMap(clusterMap -> {
                                ClusterID clusterID = clusterMap.getKey();
                                return clusterMap.getValue().entrySet().stream().map(clusterSideMap -> {
                                    // The side map key is the raw side code, wrapped back into a
                                    // ClusterSideEnum.
                                    ClusterSideEnum clusterSide = new ClusterSideEnum(clusterSideMap.getKey());
                                    return new DiscoverAttributeValueHelper(nodeId, endpointID, clusterID, clusterSide, clusterSideMap.getValue());
                                });
                            });
                        });
                    }).collect(Collectors.toList());
        }
    }
    
    /**
     * Routes a ZDO send status. Status 0 queues next; a non-zero status marks the record FAILED
     * and queues alt; an unsuccessful entry queues alt without changing the status.
     */
    public static void handleZDOStatusResponse(DialogueEntry prev,Queue<DialogueEntry> next,Queue<DialogueEntry> alt) {
        DialogueRecord record = prev.record;
        if(prev.success) {
            RHAZDOSendStatus rZSS = (RHAZDOSendStatus)prev.resultEventObject.eventObj;
            UInt8 status = rZSS.getSendStatus();
            if(status.getValue() == 0) { // SUCCESS
                record.LOG.debug("ZDO Send Status {}",status.toString());
                record.dialogue.addToActive(next);
            } else {
                record.status = DialogueRecord.DialogueStatusEnum.FAILED;
                record.LOG.error("ZDO Send Status {}",status.toString());
                record.dialogue.addToActive(alt);
            }
        } else {
            record.dialogue.addToActive(alt);
        }
    }
    
    /**
     * Discover-attribute-list record that also holds the paging state. This is the last discovered
     * ID used for the next start, the distinct IDs seen so far, and the completion flag that is
     * mirrored onto the cluster descriptor.
     */
    public static class ZigBeeDiscoverAttributeListRecord extends DiscoverAttributeListRecord {

    	public final UInt16 manufacturerCode;
    	public final UInt8 encryptionLevel;
    	/**
    	 * Only the reference is final; the value is changed in place by setLastDiscoveredAttribute
    	 * and incrementLastDiscoveredAttributeID.
    	 */
    	private final AttributeID lastDiscoveredAttribute;
    	private final UInt8 maximumAttributeIDs;
    	private boolean isDiscoveryComplete = false;

    	/**
    	 * Keyed by numeric ID, so an attribute returned twice counts once in getCurrentIndex.
    	 */
    	private Map<Integer, AttributeID> discoveredAttributes;

		public ZigBeeDiscoverAttributeListRecord(String name, NodeDescriptor nodeDescriptor, Object idObject,
				UInt8 endpointId, ClusterSideEnum clusterSide, ClusterID clusterID, UInt16 manufacturerCodeId,
				boolean turnOnAPSEncryption, DefaultRecordCallback<DiscoverAttributeListRecord> callBack) {
			super(name, nodeDescriptor,idObject, endpointId, clusterSide, clusterID, manufacturerCodeId, turnOnAPSEncryption, callBack);
			manufacturerCode = manufacturerCodeId;
			if(turnOnAPSEncryption) {
				// Encryption is stored as 1 or 0, the form that createReadAttributesUnicast
				// receives.
				encryptionLevel = new UInt8((short)1);
			} else {
				encryptionLevel = new UInt8((short)0);
			}
			lastDiscoveredAttribute = new AttributeID(0);
			// 255 is both the per-request maximum that is sent and the cap on the distinct
			// attributes paged through.
			maximumAttributeIDs = new UInt8((short)255);
			discoveredAttributes = new HashMap<>();
		}

		/**
		 * Copies the bytes into the existing object, so any holder of getLastDiscoveredAttribute's
		 * result sees the change.
		 */
		private void setLastDiscoveredAttribute(AttributeID attributeID) {
			lastDiscoveredAttribute.setBytes(attributeID.getBytes());
		}

		/**
		 * Null IDs are rejected, and a repeated ID keeps its first entry.
		 */
		private void addDiscoveredAttribute(AttributeID attributeID) {
			Objects.requireNonNull(attributeID);
			int key = attributeID.getValue();
			if (!discoveredAttributes.containsKey(key)) {
				discoveredAttributes.put(key, attributeID);
			}
		}
    	
    	private int getCurrentIndex() {
    		return discoveredAttributes.size();
    	}

    	private AttributeID getLastDiscoveredAttribute() {
    		return lastDiscoveredAttribute;
    	}
    	
		private void incrementLastDiscoveredAttributeID() {
			int oldValue = lastDiscoveredAttribute.getValue();
			// Saturates at 0xFFFF, so the ID stays within 16 bits.
			int newValue = oldValue == 0xFFFF ? 0xFFFF : oldValue + 1;
			lastDiscoveredAttribute.setValue(newValue);
		}
		
		private UInt8 getMaximumAttributeIds() {
			return maximumAttributeIDs;
		}
		
		private int getMaximumAttributeIDValue() {
			return (maximumAttributeIDs.getValue() & 0xFF);
		}
    	
    	/**
    	 * Both this getter and the setter synchronize on the record.
    	 */
    	public synchronized boolean isDiscoveryComplete() {
    		return isDiscoveryComplete;
    	}
    	
    	/**
    	 * Also sets the cluster descriptor's attribute-list flag, keeping the two in step.
    	 */
    	public synchronized void setDiscoveryComplete(boolean complete) {
    		isDiscoveryComplete = complete;
    		clusterDescriptor.isAttributeListDiscovered = complete;
    	}
    	
    }

    /**
     * Parses an IEEE address response, which needs at least nine bytes and status 0; the EUI-64 is
     * bytes 1 to 8 in received order. Only that path queues next. Every other case queues alt,
     * logging the status or the length when the entry itself succeeded.
     */
    public static void handleIEEEAddressResponse(DialogueEntry prev,Queue<DialogueEntry> next,Queue<DialogueEntry> alt) {
        DiscoverEui64Record record = (DiscoverEui64Record)prev.record;
        if(prev.success) {
            RHAZDOResponseReceived rZRR = (RHAZDOResponseReceived) prev.resultEventObject.eventObj;
            OctetString payload = rZRR.getPayload();
            byte [] bA = payload.getValue();
            if(bA.length >= 9) {
                if(bA[0] == 0) {// Success
                    byte [] eui64 = new byte[8];
                    System.arraycopy(bA,1,eui64,0,8);
                    record.setEui64(new IEEEAddress(eui64));
                    record.dialogue.addToActive(next);
                    return;
                } else {
                    record.LOG.error("IEEE Address response status {}.", bA[0]);
                }
            } else {
                record.LOG.error("IEEE Address response invalid payload length {}.", bA.length);
            }
        }
        record.dialogue.addToActive(alt);
    }
}
