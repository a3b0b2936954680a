/*
 * Holds a ZigBee device-object unicast message: the shared header from ZigBeeMessage plus a target
 * node ID, response options, transaction sequence number, command ID and payload, all immutable
 * once built. Instances are made through the nested builder, whose build() in the base class
 * checks the header and then calls createMessage() here. createMessage() requires the node ID and
 * command ID and fills empty defaults for the other three fields, so a built message holds no null
 * field. equals and hashCode extend the base header comparison with these five fields.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.Objects;

public class ZDOUnicastMessage extends ZigBeeMessage {
    private final NodeId nodeId;
    private final Bitmap8 responseOptions;
    private final UInt8 transactionSequenceNumber;
    private final UInt16 commandID;
    private final OctetString payload;

    /**
     * Protected, so callers go through ZDOUnicastMessageBuilder; the builder passes every field
     * already checked or defaulted to non-null.
     */
    protected ZDOUnicastMessage(String gatewayAPIVersion, String protocolName, int protocolVersion, MessageType messageType, NodeId nodeId, Bitmap8 responseOptions, UInt8 transactionSequenceNumber, UInt16 commandID, OctetString payload) {
        super(gatewayAPIVersion, protocolName, protocolVersion, messageType);
        this.nodeId = nodeId;
        this.responseOptions = responseOptions;
        this.transactionSequenceNumber = transactionSequenceNumber;
        this.commandID = commandID;
        this.payload = payload;
    }

    public NodeId getNodeID() {
        return nodeId;
    }

    public Bitmap8 getResponseOptions() {
        return responseOptions;
    }

    public UInt8 getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }

    public UInt16 getCommandID() {
        return commandID;
    }

    public OctetString getPayload() {
        return payload;
    }

    @Override
    public int hashCode() {
        // Folds the header hash in first, then each field: result = ((((h*137 + node)*137 +
        // options)*137 + tsn)*137 + command)*137 + payload, with int overflow simply wrapping.
        int result = super.hashCode();
        int prime = 137; // Used to create a reasonably large number
        result = prime * result + getNodeID().hashCode();
        result = prime * result + getResponseOptions().hashCode();
        result = prime * result + getTransactionSequenceNumber().hashCode();
        result = prime * result + getCommandID().hashCode();
        result = prime * result + getPayload().hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Quick check, same instance
        if (o == this) {
            return true;
        }

        // Discard invalid/incompatible classes
        if (!(o instanceof ZDOUnicastMessage)) {
            return false;
        }

        // Compare superclass fields
        if (!super.equals(o)) {
            return false;
        }

        // Compare this object's states
        ZDOUnicastMessage other = (ZDOUnicastMessage) o;
        // Uses the same five fields as hashCode, so two equal messages always produce the same
        // hash.
        return getNodeID().equals(other.getNodeID())
                && getResponseOptions().equals(other.getResponseOptions())
                && getTransactionSequenceNumber().equals(other.getTransactionSequenceNumber())
                && getCommandID().equals(other.getCommandID())
                && getPayload().equals(other.getPayload());
    }

    /**
     * Its setters return void, unlike the header setters in the base builder, so calls to them
     * cannot be chained.
     */
    public static class ZDOUnicastMessageBuilder extends ZigBeeMessageBuilder<ZDOUnicastMessage> {
        private NodeId nodeId = null;
        private Bitmap8 responseOptions = null;
        private UInt8 transactionSequenceNumber = null;
        private UInt16 commandID = null;
        private OctetString payload = null;

        public ZDOUnicastMessageBuilder() {
            // Presets the type, so the base build() check on messageType passes without the caller
            // setting it.
            setMessageType(MessageType.ZDO_UNICAST);
        }

        /**
         * Each String overload parses the hex text and hands the result to the typed overload, so
         * the null check there also covers what the parser returns.
         */
        public void setNodeId(String nodeIDHex) {
            setNodeId(JSONUtils.parseNodeID(nodeIDHex));
        }

        public void setNodeId(NodeId nodeId) {
            // Rejects null at once, so a field that is still null in createMessage() can only mean
            // its setter was never called.
            Objects.requireNonNull(nodeId);
            this.nodeId = nodeId;
        }

        public void setResponseOptions(String responseOptionsHex) {
            setResponseOptions(JSONUtils.parseBitmap8(responseOptionsHex));
        }

        public void setResponseOptions(Bitmap8 responseOptions) {
            Objects.requireNonNull(responseOptions);
            this.responseOptions = responseOptions;
        }

        public void setTransactionSequenceNumber(String transactionSequenceNumberHex) {
            setTransactionSequenceNumber(JSONUtils.parseUInt8(transactionSequenceNumberHex));
        }

        public void setTransactionSequenceNumber(UInt8 transactionSequenceNumber) {
            Objects.requireNonNull(transactionSequenceNumber);
            this.transactionSequenceNumber = transactionSequenceNumber;
        }

        public void setCommandID(String commandIDHex) {
            setCommandID(JSONUtils.parseUInt16(commandIDHex));
        }

        public void setCommandID(UInt16 commandID) {
            Objects.requireNonNull(commandID);
            this.commandID = commandID;
        }

        public void setPayload(String payloadHex) {
            setPayload(JSONUtils.parseOctetString(payloadHex));
        }

        public void setPayload(OctetString payload) {
            Objects.requireNonNull(payload);
            this.payload = payload;
        }

        /**
         * Runs only after build() has checked the four header fields.
         */
        @Override
        protected ZDOUnicastMessage createMessage() {

            // Check required fields
            if(nodeId == null) {
                throw new IllegalStateException("Missing NodeID");
            }

            if (commandID == null) {
                throw new IllegalStateException("Missing CommandID");
            }

            // Defaults
            if (responseOptions == null) {
                responseOptions = new Bitmap8();
            }

            if (transactionSequenceNumber == null) {
                transactionSequenceNumber = new UInt8();
            }

            if (payload == null) {
                payload = new OctetString();
            }

            // The Integer protocolVersion is unboxed to int here; build() has already ruled out
            // null.
            return new ZDOUnicastMessage(gatewayAPIVersion, protocolName, protocolVersion, messageType, nodeId, responseOptions, transactionSequenceNumber, commandID, payload);
        }
    }
}
