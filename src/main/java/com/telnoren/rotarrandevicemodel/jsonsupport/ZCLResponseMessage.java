/*
 * Models a received ZCL response as an immutable value: the sender's node and endpoint, the local
 * endpoint, the cluster, the encryption level and the ZCL frame fields, on top of the
 * ZigBeeMessage header. The nested builder gathers values through void setters. Its hex-string
 * overloads parse via JSONUtils and then delegate to the typed ones. createMessage requires every
 * field, throws IllegalStateException for the first one still null and applies no defaults. equals
 * and hashCode extend the base-class versions with all ten fields.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

public class ZCLResponseMessage extends ZigBeeMessage {

    private final NodeId sourceNodeID;
    private final UInt8 sourceEndpointID;
    private final UInt8 localEndpointID;
    private final ClusterID clusterID;
    private final UInt8 encryptionLevel;

    // ZCL attributes
    private final Bitmap8 frameControl;
    private final UInt16 manufacturerCode;
    private final UInt8 transactionSequenceNumber;
    private final UInt8 commandID;
    /**
     * Required like every other field here; only null fails the build, so an empty OctetString is
     * accepted.
     */
    private final OctetString payload;

    /**
     * Stores its arguments unchecked. hashCode and equals dereference each field, so the builder's
     * all-fields-required check is what keeps them non-null.
     */
    protected ZCLResponseMessage(String gatewayAPIVersion, String protocolName, int protocolVersion, MessageType messageType, final NodeId sourceNodeID,
                                 final UInt8 sourceEndpointID, final UInt8 localEndpointID, final ClusterID clusterID, final UInt8 encryptionLevel,
                                 final Bitmap8 frameControl, final UInt16 manufacturerCode, final UInt8 transactionSequenceNumber,
                                 final UInt8 commandID, final OctetString payload) {
        super(gatewayAPIVersion, protocolName, protocolVersion, messageType);
        this.sourceNodeID = sourceNodeID;
        this.sourceEndpointID = sourceEndpointID;
        this.localEndpointID = localEndpointID;
        this.clusterID = clusterID;
        this.encryptionLevel = encryptionLevel;
        this.frameControl = frameControl;
        this.manufacturerCode = manufacturerCode;
        this.transactionSequenceNumber = transactionSequenceNumber;
        this.commandID = commandID;
        this.payload = payload;
    }

    public NodeId getSourceNodeID() {
        return sourceNodeID;
    }

    public UInt8 getSourceEndpointID() {
        return sourceEndpointID;
    }

    public UInt8 getLocalEndpointID() {
        return localEndpointID;
    }

    public ClusterID getClusterID() {
        return clusterID;
    }

    public UInt8 getEncryptionLevel() {
        return encryptionLevel;
    }

    public Bitmap8 getFrameControl() {
        return frameControl;
    }

    public UInt16 getManufacturerCode() {
        return manufacturerCode;
    }

    public UInt8 getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }

    public UInt8 getCommandID() {
        return commandID;
    }

    public OctetString getPayload() {
        return payload;
    }

    @Override
    public int hashCode() {
        // Uses the same folding scheme as the multicast message but with multiplier 59: result =
        // 59 * result + fieldHash for each field in order. For example, a base hash of 2 and a
        // source node hash of 5 give 59 * 2 + 5 = 123.
        int result = super.hashCode();
        final int prime = 59;
        result = prime * result + getSourceNodeID().hashCode();
        result = prime * result + getSourceEndpointID().hashCode();
        result = prime * result + getLocalEndpointID().hashCode();
        result = prime * result + getClusterID().hashCode();
        result = prime * result + getEncryptionLevel().hashCode();
        result = prime * result + getFrameControl().hashCode();
        result = prime * result + getManufacturerCode().hashCode();
        result = prime * result + getTransactionSequenceNumber().hashCode();
        result = prime * result + getCommandID().hashCode();
        result = prime * result + getPayload().hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        // Returns true for the same instance. The instanceof check also rejects null and other
        // message types, and super.equals must agree on the header before any field is compared.
        if (o == this) return true;
        if (!(o instanceof ZCLResponseMessage)) return false;
        if (!super.equals(o)) return false;

        final ZCLResponseMessage other = (ZCLResponseMessage) o;
        // Compares all ten fields in hashCode order; keep the two lists in step when adding a
        // field.
        return getSourceNodeID().equals(other.getSourceNodeID())
                && getSourceEndpointID().equals(other.getSourceEndpointID())
                && getLocalEndpointID().equals(other.getLocalEndpointID())
                && getClusterID().equals(other.getClusterID())
                && getEncryptionLevel().equals(other.getEncryptionLevel())
                && getFrameControl().equals(other.getFrameControl())
                && getManufacturerCode().equals(other.getManufacturerCode())
                && getTransactionSequenceNumber().equals(other.getTransactionSequenceNumber())
                && getCommandID().equals(other.getCommandID())
                && getPayload().equals(other.getPayload());
    }

    /**
     * Null in a field marks it as not yet supplied; unlike the multicast builder, none of these
     * fields has a default.
     */
    public static class ZCLResponseMessageBuilder extends ZigBeeMessageBuilder<ZCLResponseMessage> {

        // key fields for ZCLResponseMessage
        private NodeId sourceNodeID = null;
        private UInt8 sourceEndpointID = null;
        private UInt8 localEndpointID = null;
        private ClusterID clusterID = null;
        private UInt8 encryptionLevel = null;

        // ZCL fields
        private Bitmap8 frameControl = null;
        private UInt16 manufacturerCode = null;
        private UInt8 transactionSequenceNumber = null;
        private UInt8 commandID = null;
        private OctetString payload = null;

        /**
         * Presets the header type to ZCL_RESPONSE, so built messages carry the type that matches
         * this class.
         */
        public ZCLResponseMessageBuilder() {
            setMessageType(MessageType.ZCL_RESPONSE);
        }

        /**
         * These setters return void, so calls cannot be chained. Each String overload parses hex
         * with JSONUtils and forwards the result to the typed overload.
         */
        public void setSourceNodeID(String nodeIDHex) {
            setSourceNodeID(JSONUtils.parseNodeID(nodeIDHex));
        }

        /**
         * The typed setters store null as given, so a field can be cleared, and a null parse
         * result passes through unchecked; any field left null is caught only later in
         * createMessage.
         */
        public void setSourceNodeID(final NodeId sourceNodeID) {
            this.sourceNodeID = sourceNodeID;
        }

        public void setSourceEndpointID(String sourceEndpointIDHex) {
            setSourceEndpointID(JSONUtils.parseUInt8(sourceEndpointIDHex));
        }

        public void setSourceEndpointID(final UInt8 sourceEndpointID) {
            this.sourceEndpointID = sourceEndpointID;
        }

        public void setLocalEndpointID(String localEndpointIDHex) {
            setLocalEndpointID(JSONUtils.parseUInt8(localEndpointIDHex));
        }

        public void setLocalEndpointID(final UInt8 localEndpointID) {
            this.localEndpointID = localEndpointID;
        }

        public void setClusterID(String clusterIDHex) {
            setClusterID(JSONUtils.parseClusterID(clusterIDHex));
        }

        public void setClusterID(final ClusterID clusterID) {
            this.clusterID = clusterID;
        }

        public void setEncryptionLevel(String encryptionLevelHex) {
            setEncryptionLevel(JSONUtils.parseUInt8(encryptionLevelHex));
        }

        public void setEncryptionLevel(final UInt8 encryptionLevel) {
            this.encryptionLevel = encryptionLevel;
        }

        public void setFrameControl(String frameControlHex) {
            setFrameControl(JSONUtils.parseBitmap8(frameControlHex));
        }

        public void setFrameControl(final Bitmap8 frameControl) {
            this.frameControl = frameControl;
        }

        public void setManufacturerCode(String manufacturerCodeHex) {
            setManufacturerCode(JSONUtils.parseUInt16(manufacturerCodeHex));
        }

        public void setManufacturerCode(final UInt16 manufacturerCode) {
            this.manufacturerCode = manufacturerCode;
        }

        public void setTransactionSequenceNumber(String transactionSequenceNumberHex) {
            setTransactionSequenceNumber(JSONUtils.parseUInt8(transactionSequenceNumberHex));
        }

        public void setTransactionSequenceNumber(final UInt8 transactionSequenceNumber) {
            this.transactionSequenceNumber = transactionSequenceNumber;
        }

        public void setCommandID(String commandIDHex) {
            setCommandID(JSONUtils.parseUInt8(commandIDHex));
        }

        public void setCommandID(final UInt8 commandID) {
            this.commandID = commandID;
        }

        public void setPayload(String payloadHex) {
            setPayload(JSONUtils.parseOctetString(payloadHex));
        }

        public void setPayload(final OctetString payload) {
            this.payload = payload;
        }

        /**
         * Validates in a fixed order and reports only the first missing field. For example, a
         * builder missing both clusterID and payload fails with "Missing ClusterID". Nothing is
         * defaulted, so every setter must be called before building.
         */
        protected ZCLResponseMessage createMessage() {
            if (sourceNodeID == null)
                throw new IllegalStateException("Missing SourceNodeID");
            if (sourceEndpointID == null)
                throw new IllegalStateException("Missing Source EndpointID");
            if (localEndpointID == null)
                throw new IllegalStateException("Missing Local EndpointID");
            if (clusterID == null)
                throw new IllegalStateException("Missing ClusterID");
            if (encryptionLevel == null)
                throw new IllegalStateException("Missing Encryption Level");
            if (frameControl == null)
                throw new IllegalStateException("Missing Frame Control");
            if (manufacturerCode == null)
                throw new IllegalStateException("Missing Manufacturer Code");
            if (transactionSequenceNumber == null)
                throw new IllegalStateException("Missing Transaction Sequence Number");
            if (commandID == null)
                throw new IllegalStateException("Missing CommandID");
            if (payload == null)
                throw new IllegalStateException("Missing Payload");

            // Header values come from the inherited builder fields. The arguments are positional
            // and several share the type UInt8, so their order must follow the constructor's
            // parameter list exactly.
            return new ZCLResponseMessage(gatewayAPIVersion, protocolName, protocolVersion, messageType, sourceNodeID,
                    sourceEndpointID, localEndpointID, clusterID, encryptionLevel, frameControl, manufacturerCode,
                    transactionSequenceNumber, commandID, payload);
        }
    }
}
