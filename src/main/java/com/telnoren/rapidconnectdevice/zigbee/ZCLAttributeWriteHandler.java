/*
 * Tracks ZCL Write Attributes commands sent by multicast or broadcast. When the matching Write
 * Attributes Response arrives, it applies the written values to cluster descriptors obtained
 * through the supplied lookup function. Outgoing sends that pass isValidWriteCommand are queued as
 * ZCLCommandPair objects. A later send status is matched to a pair by frame sequence and stored in
 * it, which gives the pair the transaction sequence number used to match the response or timeout.
 * Calls must come in that order, since a pair accepts no response or timeout before its send
 * status. Timeouts remove their pair from the queue; responses do not.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.serial.rha.zclmessages.RHASendZCLBroadcast;
import com.telnoren.serial.rha.zclmessages.RHASendZCLMulticast;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseReceived;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseTimeout;
import com.telnoren.serial.rha.zclmessages.RHAZCLSendStatus;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.AttributeWriteFailedRecord;
import com.telnoren.serial.types.AttributeWriteRecord;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZCLStatusEnum;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.zigbee.ZigBee;
import belrarix.zigbee.zcl.ZCLDataType;

/**
 * When a response to a ZCL Write Attribute Request is received the handler will update the origin node's attributes rather than within this class
 */
public class ZCLAttributeWriteHandler {
    private final Logger LOG = LoggerFactory.getLogger(ZCLAttributeWriteHandler.class);

    /**
     * Pending sends waiting for a send status and then a response or timeout. A
     * ConcurrentLinkedQueue iterates in insertion order and weakly consistently, so the oldest
     * matching pair is found first and adds made during a scan do not throw.
     */
    private Queue<ZCLCommandPair> pendingWrites = new ConcurrentLinkedQueue<>();
    /**
     * Resolves a node, endpoint, cluster side and cluster ID to the cluster descriptor whose
     * attribute records are updated; an empty Optional means nothing is updated.
     */
    private final Function<ClusterDescriptorParameter, Optional<ClusterDescriptor>> getClusterDescriptor;


    /**
     * Leaves the lookup function null, so an instance built this way must not reach
     * handleZCLResponseReceived, which applies it.
     */
    protected ZCLAttributeWriteHandler() {
        this.getClusterDescriptor = null;
    }

    public ZCLAttributeWriteHandler(Function<ClusterDescriptorParameter, Optional<ClusterDescriptor>> getClusterDescriptor) {
        this.getClusterDescriptor = getClusterDescriptor;
    }

    /**
     * Queues the multicast only when it is a general write command that expects a ZCL response;
     * other multicasts are ignored. The new pair starts without a send status.
     */
    public void handleZCLMulticast(RHASendZCLMulticast multicast) {
        if (isValidWriteCommand(multicast.getOptions(), multicast.getFrameControl(), multicast.getCommandID())) {
            ZCLCommandPair pair = new ZCLMulticastPair(multicast);
            pendingWrites.add(pair);
        }
    }

    /**
     * Broadcast counterpart of handleZCLMulticast, with the same filter and queuing.
     */
    public void handleZClBroadcast(RHASendZCLBroadcast broadcast) {
        if (isValidWriteCommand(broadcast.getOptions(), broadcast.getFrameControl(), broadcast.getCommandID())) {
            ZCLCommandPair pair = new ZCLBroadcastPair(broadcast);
            pendingWrites.add(pair);
        }
    }

    /**
     * True when the frame control's cluster-specific bit is clear, the options' ZCL response bit
     * is set, and the command ID, masked to 0..255, is Write Attributes or Write Attributes
     * Response; the negated OR is that first pair of conditions by De Morgan.
     */
    private boolean isValidWriteCommand(Bitmap8 options, Bitmap8 frameControl, UInt8 commandID) {
        int command = commandID.getValue() & 0xFF;
        return !(frameControl.isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_CLUSTER_COMMAND.toInt()) || !options.isBitSet(ZigBee.FrameConstants.RESPONSE_OPTIONS_BIT_POS_ZCL_RESPONSE.toInt())) && (
                command == ZigBee.ZCLGeneralCommand.WRITE_ATTRIBUTES.getID(Integer.class).intValue() ||
                        command == ZigBee.ZCLGeneralCommand.WRITE_ATTRIBUTES_RESPONSE.getID(Integer.class).intValue());
    }

    /**
     * The first pair in queue order whose frame sequence matches stores the send status and the
     * scan stops, so a later pair with the same frame sequence gets nothing. The matched pair
     * stays queued to await its response or timeout.
     */
    public void handleZCLSendStatus(RHAZCLSendStatus sendStatus) {
        Iterator<ZCLCommandPair> iter = pendingWrites.iterator();

        while (iter.hasNext()) {
            ZCLCommandPair pair = iter.next();
            if (pair.accept(sendStatus)) {
                LOG.trace("ZCL Send Status Sequence Number '0x{}' Matched With Multicast/Broadcast With Transaction Sequence Number '0x{}'",
                        String.format("0x%02x", sendStatus.getFrameSequence()),
                        SerialUtil.toHexString(sendStatus.getTransactionSequenceNumber().getBytes())
                );
                break;
            }
        }
    }

    /**
     * Only general, not cluster-specific, Write Attributes Responses get past the two early
     * returns.
     */
    public void handleZCLResponseReceived(RHAZCLResponseReceived response) {

        Bitmap8 frameControl = response.getFrameControl();
        if (frameControl.isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_CLUSTER_COMMAND.toInt())) {       // Check if this is cluster specific
            return;
        }

        if (response.getCommandID().getValue() != ZigBee.ZCLGeneralCommand.WRITE_ATTRIBUTES_RESPONSE.getID(Short.class).shortValue()) {
            return;
        }

        // A set server-to-client bit gives side 0x01 and a clear one gives 0x00;
        // updateWriteAttributeResponse repeats the same mapping.
        byte serverOrClient = frameControl.isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT.toInt()) ?  (byte) 0x01 : (byte) 0x00;
        ClusterSideEnum clusterSide = new ClusterSideEnum(serverOrClient);


        ClusterDescriptorParameter parameter = new ClusterDescriptorParameter(
                response.getSourceNodeID(),
                response.getSourceEndpoint(),
                clusterSide,
                response.getClusterID()
        );

        // The descriptor found here only gates the update; triggerWriteUpdates looks it up again
        // for each attribute with the same parameters.
        Optional<ClusterDescriptor> clusterDescriptorOpt = getClusterDescriptor.apply(parameter);
        clusterDescriptorOpt.ifPresent(clusterDescriptor ->
                updateWriteAttributeResponse(response)
        );
    }

    /**
     * Removes the first queued pair whose stored transaction sequence number matches the timeout;
     * pairs that never got a send status cannot match and remain queued.
     */
    public void handleZCLResponseTimeout(RHAZCLResponseTimeout timeout) {
        Iterator<ZCLCommandPair> iter = pendingWrites.iterator();

        while (iter.hasNext()) {
            ZCLCommandPair pair = iter.next();
            if (pair.accept(timeout)) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * Every pending pair matched by transaction sequence number is applied, not only the first,
     * and matched pairs stay in the queue. For each one, the original request payload supplies the
     * written values and the response payload supplies the failures.
     */
    private void updateWriteAttributeResponse(RHAZCLResponseReceived responseReceived) {
        if (pendingWrites.isEmpty()) {
            return;
        }

        Iterator<ZCLCommandPair> iter = pendingWrites.iterator();
        while (iter.hasNext()) {
            ZCLCommandPair pair = iter.next();
            if (pair.accept(responseReceived)) {
                List<AttributeWriteRecord> attributeWriteRecords = parseWriteAttributeRequestPayload(pair.getWriteRequest());

                // Records absent from this list are treated as successful.
                List<AttributeWriteFailedRecord> failedRecordList = parseFailedWriteAttributeResponses(responseReceived.getPayload().getValue());

                boolean isServer = responseReceived.getFrameControl().isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT.toInt());
                byte serverOrClient = isServer ? (byte) 0x01: (byte) 0x00;

                triggerWriteUpdates(
                        responseReceived.getSourceNodeID(),
                        responseReceived.getSourceEndpoint(),
                        responseReceived.getClusterID(),
                        serverOrClient,
                        attributeWriteRecords,
                        failedRecordList
                );
            }
        }
    }

    /**
     * Splits a Write Attributes request payload into records of a two-byte attribute ID, a
     * one-byte data type and a value. On an unknown data type or a read past the end, it returns
     * the records parsed so far.
     */
    private List<AttributeWriteRecord> parseWriteAttributeRequestPayload(byte[] writeRequestPayload) {
        List<AttributeWriteRecord> attributeWriteRecords = new ArrayList<>();
        try {
            int dataTypeOffset = 2;

            for (int index = 0; index < writeRequestPayload.length; ) {
                // Skip the two-byte attribute ID to reach the data type
                int incrementalIndex = index + 2;

                // Reading the type byte, or the length bytes below, is where a truncated payload
                // throws the ArrayIndexOutOfBoundsException caught at the end.
                short dataType = (short) writeRequestPayload[incrementalIndex++];
                Optional<ZCLDataType> zclDataTypeOpt = ZCLDataType.get(dataType);
                if (!zclDataTypeOpt.isPresent()) {
                    LOG.warn("Unknown Data Type '{}' when parsing attribute write request payload",
                            String.format("0x%02X", (byte)(dataType & 0xff))
                    );
                    return  attributeWriteRecords;
                }
                ZCLDataType zclDataType = zclDataTypeOpt.get();
                // For variable types this size is the width of the length prefix, not of the
                // value.
                int dataTypeSize = zclDataType.getDataTypeSize();
                int startIndex = 0, endIndex = 0;
                // Example: a variable record at index 0 with a one-byte length prefix holding 5
                // ends at 0+2+1+5+1 = 9, covering the ID, the type, the prefix and five value
                // bytes.
                if (zclDataType.isVariableType()) {
                    startIndex = index;
                    int dataLength = 0;
                    // Reads the length prefix least significant byte first; a two-byte prefix of
                    // 0x05 0x01 gives 5 + (1 << 8) = 261.
                    for (int i = 0; i < dataTypeSize; i++) {
                        dataLength += (writeRequestPayload[incrementalIndex++] & 0x00FF) << (8 * i);  // Note losing precision in unsigned conversion: possible but unlikely to occur
                    }
                    // Want to jump over attrib ID, type - go until all bytes of the item's length and payload have passed
                    endIndex = startIndex+2+dataTypeSize+dataLength+1;
                } else {
                    // Example: a fixed type of size 4 at index 0 ends at 0+2+4+1 = 7, covering two
                    // ID bytes, the type byte and four value bytes.
                    startIndex = index;
                    // Want to jump over attrib ID, type - go until all bytes of the item's payload have passed
                    endIndex = startIndex+2+dataTypeSize+1;
                }

                // copyOfRange pads with zero bytes instead of throwing when endIndex runs past the
                // payload, so a short final value still yields a record.
                final byte []wrba = Arrays.copyOfRange(writeRequestPayload, startIndex, endIndex);
                AttributeWriteRecord writeRecord = new AttributeWriteRecord(wrba);

                attributeWriteRecords.add(writeRecord);
                // The loop ends once index reaches or passes the payload length, so an empty
                // payload yields an empty list.
                index = endIndex;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            LOG.error("Failed to parse write attribute request payload", ex);
        }
        return  attributeWriteRecords;
    }

    /**
     * A response payload of one byte or less yields no failures, so every requested attribute
     * counts as written. Longer payloads are cut into three-byte failure records; a six-byte
     * payload gives records at offsets 0 and 3.
     */
    private List<AttributeWriteFailedRecord> parseFailedWriteAttributeResponses(byte[] writeResponsePayload) {
        List<AttributeWriteFailedRecord> list = new ArrayList<>();

        if (writeAttributesFailed(writeResponsePayload)) {
            int recordSize = 3;

            for (int index = 0; index < writeResponsePayload.length; index+=recordSize) {
                // A trailing group shorter than three bytes is zero-padded by copyOfRange.
                byte []recordBytes = Arrays.copyOfRange(writeResponsePayload, index, index+recordSize);
                AttributeWriteFailedRecord failedRecord = new AttributeWriteFailedRecord(recordBytes);
                list.add(failedRecord);
            }
        }

        return list;
    }

    /**
     * Applies each requested write to the descriptor for the responding node, endpoint, side and
     * cluster. A successful write replaces the attribute record. A failure other than unsupported
     * attribute re-stores the existing record, and an unsupported attribute leaves the descriptor
     * untouched.
     */
    private void triggerWriteUpdates(NodeId destNodeId, UInt8 destEndpointId, ClusterID clusterId, byte clientOrServer,
                                     List<AttributeWriteRecord> originalWriteRequests, List<AttributeWriteFailedRecord> failedWrites) {
        for (AttributeWriteRecord writeRecord : originalWriteRequests) {
            WriteStatus status = getWriteRecordStatusFromFailedWrites(writeRecord, failedWrites);

            ClusterSideEnum clusterSide = new ClusterSideEnum(clientOrServer);
            ClusterDescriptorParameter parameter = new ClusterDescriptorParameter(
                    destNodeId,
                    destEndpointId,
                    clusterSide,
                    clusterId);
            Optional<ClusterDescriptor> cdOpt = getClusterDescriptor.apply(parameter);

            cdOpt.ifPresent(cD -> {
                AttributeID aid = writeRecord.getAttributeId();
                if(status.isSuccessful()) {
                    AttributeRecord oldRecord = cD.getAttributeRecord(aid.getValue());
                    // The new record keeps the old property bitmask and takes the value that was
                    // sent, so the cached attribute reflects the write without reading it back.
                    AttributeRecord newRecord = new AttributeRecord(cD, aid);
                    // Update cluster datatypes
                    newRecord.attributePropertyBitmask = oldRecord.attributePropertyBitmask;
                    newRecord.attribute = writeRecord.getAttribute();
                    cD.updateAttributeRecord(newRecord);
                } else if(!status.isUnsupportedAttribute()) {
                    AttributeRecord oldRecord = cD.getAttributeRecord(aid.getValue());
                    // Stores the current record unchanged rather than the value that was sent.
                    cD.updateAttributeRecord(oldRecord);
                }
            });
        }
    }

    /**
     * The first failed record with an equal attribute ID decides the status; an ID absent from the
     * list counts as success.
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
     * A single-byte response carries one overall status and no per-attribute records, so only
     * longer payloads are parsed as failures.
     */
    private boolean writeAttributesFailed(byte[] payload) {
        return payload.length > 1;
    }

    /**
     * Pairs a sent multicast with its send status. accept(RHAZCLSendStatus) matches on frame
     * sequence and stores the status, and the response and timeout overloads match on that
     * status's transaction sequence number, returning false until it is stored.
     */
    public static class ZCLMulticastPair implements ZCLCommandPair {
        private final LocalDateTime created;
        private final RHASendZCLMulticast multicast;
        /**
         * Null until a matching send status is accepted.
         */
        private RHAZCLSendStatus zclSendStatus;

        public ZCLMulticastPair(RHASendZCLMulticast multicast) {
            this.created = LocalDateTime.now();
            this.multicast = multicast;
        }

        protected void setZclSendStatus(RHAZCLSendStatus zclSendStatus) {
            this.zclSendStatus = zclSendStatus;
        }

        public Optional<RHAZCLSendStatus> getSendStatus() {
            return Optional.ofNullable(zclSendStatus);
        }

        public RHASendZCLMulticast getMulticast() {
            return multicast;
        }

        @Override
        public boolean accept(RHAZCLSendStatus zclSendStatus) {
            boolean success = zclSendStatus.getFrameSequence().equals(multicast.getFrameSequence());
            if (success) {
                setZclSendStatus(zclSendStatus);
            }
            return success;
        }

        @Override
        public boolean accept(RHAZCLResponseReceived responseReceived) {
            if (zclSendStatus != null) {
                return responseReceived.getTransactionSequenceNumber().equals(zclSendStatus.getTransactionSequenceNumber());
            }
            return false;
        }

        @Override
        public byte[] getWriteRequest() {
            // The multicast's ZCL payload is the Write Attributes request body parsed by
            // parseWriteAttributeRequestPayload.
            return multicast.getPayload().getValue();
        }

        @Override
        public boolean accept(RHAZCLResponseTimeout timeout) {
            if (zclSendStatus != null) {
                return timeout.getTransactionSequenceNumber().equals(zclSendStatus.getTransactionSequenceNumber());
            }
            return false;
        }
    }

    /**
     * Broadcast counterpart of ZCLMulticastPair with identical matching rules; being private, it
     * is only created by handleZClBroadcast.
     */
    private static class ZCLBroadcastPair implements ZCLCommandPair {
        private final LocalDateTime created;
        private final RHASendZCLBroadcast broadcast;
        private RHAZCLSendStatus zclSendStatus;

        public ZCLBroadcastPair(RHASendZCLBroadcast broadcast) {
            this.created = LocalDateTime.now();
            this.broadcast = broadcast;
        }

        protected void setZCLSendStatus(RHAZCLSendStatus zclSendStatus) {
            this.zclSendStatus = zclSendStatus;
        }

        public Optional<RHAZCLSendStatus> getSendStatus() {
            return Optional.ofNullable(zclSendStatus);
        }

        public RHASendZCLBroadcast getBroadcast() {
            return broadcast;
        }

        @Override
        public boolean accept(RHAZCLSendStatus zclSendStatus) {
            boolean success = zclSendStatus.getFrameSequence().equals(broadcast.getFrameSequence());
            if (success) {
                setZCLSendStatus(zclSendStatus);
            }
            return success;
        }

        @Override
        public boolean accept(RHAZCLResponseReceived responseReceived) {
            if (zclSendStatus != null) {
                return responseReceived.getTransactionSequenceNumber().equals(zclSendStatus.getTransactionSequenceNumber());
            }
            return false;
        }

        @Override
        public byte[] getWriteRequest() {
            return broadcast.getPayload().getValue();
        }

        @Override
        public boolean accept(RHAZCLResponseTimeout timeout) {
            if (zclSendStatus != null) {
                return timeout.getTransactionSequenceNumber().equals(zclSendStatus.getTransactionSequenceNumber());
            }
            return false;
        }
    }

    /**
     * Matching contract for queued sends: the send status is accepted first, then a response or
     * timeout is matched through it, and getWriteRequest supplies the request payload to parse.
     */
    public interface ZCLCommandPair {
        boolean accept(RHAZCLSendStatus sendStatus);
        boolean accept(RHAZCLResponseReceived responseReceived);
        byte[] getWriteRequest();

        boolean accept(RHAZCLResponseTimeout timeout);
    }

    /**
     * Outcome of one attribute write, built by getWriteRecordStatusFromFailedWrites.
     */
    public static class WriteStatus {
        /**
         * Masked to 0..255 so it compares directly with the UInt8 value in isUnsupportedAttribute.
         */
        private static final short UNSUPPORTED_STATUS = (short)(ZCLStatusEnum.ConcreteZCLStatusEnum.UNSUPPORTED_ATTRIBUTE.getCode() & 0xFF);

        private final boolean isSuccessful;
        private final UInt8 status;

        public  WriteStatus(boolean isSuccessful) {
            // A success carries 0xFF as its status; callers decide success from isSuccessful, not
            // from this value.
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
         * Only read for failures, since triggerWriteUpdates checks isSuccessful first.
         */
        public boolean isUnsupportedAttribute() {
            return getStatus().getValue() == UNSUPPORTED_STATUS;
        }
    }
}
