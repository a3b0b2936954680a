/*
 * Models an outgoing ZigBee group (multicast) command as an immutable value: group and endpoint
 * addressing, hop radii, response options and a ZCL frame, on top of the header fields held by
 * ZigBeeMessage. The nested builder gathers the values. Its hex-string setters parse through
 * JSONUtils and delegate to the typed setters. createMessage then rejects a missing group, cluster
 * or command, fills defaults for every other field and passes everything to the protected
 * constructor. equals and hashCode extend the base-class versions with every field, so two
 * messages match only when the header and all fields agree.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.Objects;

/**
 * No field is reassigned after construction, so a built message keeps the values the builder gave
 * it.
 */
public class ZCLMulticastMessage extends ZigBeeMessage {

    // key attributes of the message
    private final UInt16 groupID;
    private final UInt8 localEndpointID;
    private final ClusterID clusterID;
    /**
     * Both radius values are only stored here; when they are unset, createMessage defaults them to
     * 0 and 7.
     */
    private final UInt8 radius;
    private final UInt8 nonMemberRadius;

    // optional attributes of the message
    private final Bitmap8 responseOptions;

    // ZCL attributes
    private final Bitmap8 frameControl;
    private final UInt16 manufacturerCode;
    private final UInt8 transactionSequenceNumber;
    private final UInt8 commandID;
    /**
     * Holds the ZCL command body. When the builder was given none, it is an empty OctetString
     * rather than null.
     */
    private final OctetString payload;

    /**
     * Stores its arguments without checks. hashCode and equals call methods on every field, so
     * callers must pass non-null values; createMessage ensures this by validating or defaulting
     * each one first.
     */
    protected ZCLMulticastMessage(String gatewayAPIVersion, String protocolName, int protocolVersion, MessageType messageType, final UInt16 groupID, final UInt8 localEndpontID,
                                  final ClusterID clusterID, final UInt8 radius, final UInt8 nonMemberRadius, final Bitmap8 responseOptions, final Bitmap8 frameControl,
                                  final UInt16 manufacturerCode, final UInt8 transactionSequenceNumber, final UInt8 commandID, final OctetString payload) {
        super(gatewayAPIVersion, protocolName, protocolVersion, messageType);
        this.groupID = groupID;
        this.localEndpointID = localEndpontID;
        this.clusterID = clusterID;
        this.radius = radius;
        this.nonMemberRadius = nonMemberRadius;
        this.responseOptions = responseOptions;
        this.frameControl = frameControl;
        this.manufacturerCode = manufacturerCode;
        this.transactionSequenceNumber = transactionSequenceNumber;
        this.commandID = commandID;
        this.payload = payload;
    }

    public UInt16 getGroupID() {
        return groupID;
    }

    public UInt8 getLocalEndpointID() {
        return localEndpointID;
    }

    public ClusterID getClusterID() {
        return clusterID;
    }

    public UInt8 getRadius() {
        return radius;
    }

    public UInt8 getNonMemberRadius() {
        return nonMemberRadius;
    }

    public Bitmap8 getResponseOptions() {
        return responseOptions;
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
        // Starts from the header hash and folds in each field in declaration order as result = 97
        // * result + fieldHash. For example, a base hash of 1 and a group hash of 2 give 97 * 1 +
        // 2 = 99 before the endpoint is added. Any field added to equals must be added here too,
        // or the two stop agreeing.
        int result = super.hashCode();
        final int prime = 97;
        result = prime * result + getGroupID().hashCode();
        result = prime * result + getLocalEndpointID().hashCode();
        result = prime * result + getClusterID().hashCode();
        result = prime * result + getRadius().hashCode();
        result = prime * result + getNonMemberRadius().hashCode();
        result = prime * result + getResponseOptions().hashCode();
        result = prime * result + getFrameControl().hashCode();
        result = prime * result + getManufacturerCode().hashCode();
        result = prime * result + getTransactionSequenceNumber().hashCode();
        result = prime * result + getCommandID().hashCode();
        result = prime * result + getPayload().hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        // Identity shortcut. The instanceof test below also returns false for null, and
        // super.equals compares the shared header fields before any field here is touched.
        if (o == this) return true;
        if (!(o instanceof ZCLMulticastMessage)) return false;
        if (!super.equals(o)) return false;

        final ZCLMulticastMessage other = (ZCLMulticastMessage) o;
        // Compares field by field in the same order as hashCode. Each call is made on this
        // object's value, so it relies on the builder's guarantee that no field is null.
        return getGroupID().equals(other.groupID)
                && getLocalEndpointID().equals(other.getLocalEndpointID())
                && getClusterID().equals(other.getClusterID())
                && getRadius().equals(other.getRadius())
                && getNonMemberRadius().equals(other.getNonMemberRadius())
                && getResponseOptions().equals(other.getResponseOptions())
                && getFrameControl().equals(other.getFrameControl())
                && getManufacturerCode().equals(other.getManufacturerCode())
                && getTransactionSequenceNumber().equals(other.getTransactionSequenceNumber())
                && getCommandID().equals(other.getCommandID())
                && getPayload().equals(other.getPayload());
    }

    /**
     * Collects values across setter calls and turns them into a message. Null in any field means
     * the value was not supplied, which createMessage uses to tell required gaps apart from fields
     * that get a default.
     */
    public static class ZCLMulticastMessageBuilder extends ZigBeeMessageBuilder<ZCLMulticastMessage> {

        // key fields for ZCLMulticastMessage
        private UInt16 groupID = null;
        private UInt8 localEndpointID = null;
        private ClusterID clusterID = null;
        private UInt8 radius = null;
        private UInt8 nonMemberRadius = null;

        // optional fields for ZCLMulticastMessage
        private Bitmap8 responseOptions = null;

        // ZCL fields
        private Bitmap8 frameControl = null;
        private UInt16 manufacturerCode = null;
        private UInt8 transactionSequenceNumber = null;
        private UInt8 commandID = null;
        private OctetString payload = null;

        /**
         * Sets the message type to ZCL_MULTICAST up front, so the inherited header matches this
         * class without the caller setting it.
         */
        public ZCLMulticastMessageBuilder() {
            setMessageType(MessageType.ZCL_MULTICAST);
        }

        /**
         * Each String overload converts hex text with JSONUtils and routes it through the typed
         * setter, so a null parse result is rejected there by requireNonNull with a
         * NullPointerException.
         */
        public ZCLMulticastMessageBuilder setGroupID(String groupIDHex) {
            setGroupID(JSONUtils.parseUInt16(groupIDHex));
            return this;
        }

        public ZCLMulticastMessageBuilder setGroupID(final UInt16 groupID) {
            // requireNonNull rejects null at the call site, so once a value is set it can be
            // replaced but not cleared back to its unset, defaulted state.
            this.groupID = Objects.requireNonNull(groupID);
            return this;
        }

        public ZCLMulticastMessageBuilder setLocalEndpointID(String localEndpointIDHex) {
            setLocalEndpointID(JSONUtils.parseUInt8(localEndpointIDHex));
            return this;
        }

        public ZCLMulticastMessageBuilder setLocalEndpointID(final UInt8 localEndpointID) {
            this.localEndpointID = Objects.requireNonNull(localEndpointID);
            return this;
        }

        public ZCLMulticastMessageBuilder setClusterID(String clusterIDHex) {
            setClusterID(JSONUtils.parseClusterID(clusterIDHex));
            return this;
        }

        public ZCLMulticastMessageBuilder setClusterID(final ClusterID clusterID) {
            this.clusterID = Objects.requireNonNull(clusterID);
            return this;
        }

        public ZCLMulticastMessageBuilder setRadius(String radiusHex) {
            setRadius(JSONUtils.parseUInt8(radiusHex));
            return this;
        }

        public ZCLMulticastMessageBuilder setRadius(final UInt8 radius) {
            this.radius = Objects.requireNonNull(radius);
            return this;
        }

        public ZCLMulticastMessageBuilder setNonMemberRadius(String nonMemberRadius) {
            setNonMemberRadius(JSONUtils.parseUInt8(nonMemberRadius));
            return this;
        }

        public ZCLMulticastMessageBuilder setNonMemberRadius(final UInt8 nonMemberRadius) {
            this.nonMemberRadius = Objects.requireNonNull(nonMemberRadius);
            return this;
        }

        public ZCLMulticastMessageBuilder setResponseOptions(String responseOptionsHex) {
            setResponseOptions(JSONUtils.parseBitmap8(responseOptionsHex));
            return this;
        }

        public ZCLMulticastMessageBuilder setResponseOptions(final Bitmap8 responseOptions) {
            this.responseOptions = Objects.requireNonNull(responseOptions);
            return this;
        }

        public ZCLMulticastMessageBuilder setFrameControl(String frameControlHex) {
            setFrameControl(JSONUtils.parseBitmap8(frameControlHex));
            return this;
        }

        public ZCLMulticastMessageBuilder setFrameControl(final Bitmap8 frameControl) {
            this.frameControl = Objects.requireNonNull(frameControl);
            return this;
        }

        public ZCLMulticastMessageBuilder setManufacturerCode(String manufacturerCodeHex) {
            setManufacturerCode(JSONUtils.parseUInt16(manufacturerCodeHex));
            return this;
        }

        public ZCLMulticastMessageBuilder setManufacturerCode(final UInt16 manufacturerCode) {
            this.manufacturerCode = Objects.requireNonNull(manufacturerCode);
            return this;
        }

        public ZCLMulticastMessageBuilder setTransactionSequenceNumber(String transactionSequenceNumberHex) {
            setTransactionSequenceNumber(JSONUtils.parseUInt8(transactionSequenceNumberHex));
            return this;
        }

        public ZCLMulticastMessageBuilder setTransactionSequenceNumber(final UInt8 transactionSequenceNumber) {
            this.transactionSequenceNumber = Objects.requireNonNull(transactionSequenceNumber);
            return this;
        }

        public ZCLMulticastMessageBuilder setCommandID(String commandIDHex) {
            setCommandID(JSONUtils.parseUInt8(commandIDHex));
            return this;
        }

        public ZCLMulticastMessageBuilder setCommandID(final UInt8 commandID) {
            this.commandID = Objects.requireNonNull(commandID);
            return this;
        }

        public ZCLMulticastMessageBuilder setPayload(String payloadHex) {
            setPayload(JSONUtils.parseOctetString(payloadHex));
            return this;
        }

        /**
         * Unlike the other typed setters, this one accepts null, which returns payload to unset so
         * that createMessage supplies an empty OctetString.
         */
        public ZCLMulticastMessageBuilder setPayload(final OctetString payload) {
            this.payload = payload;
            return this;
        }

        /**
         * Checks the three required fields first and throws IllegalStateException naming the first
         * one missing, then fills any unset field with its default. The defaults are written into
         * the builder's own fields, so a builder reused after a successful build keeps them
         * instead of seeing null again.
         */
        protected ZCLMulticastMessage createMessage() {
            if (groupID == null)
                throw new IllegalStateException("Missing GroupID");
            if (clusterID == null)
                throw new IllegalStateException("Missing ClusterID");
            if (commandID == null)
                throw new IllegalStateException("Missing CommandID");

            // Local Endpoint defaults to 1
            if (localEndpointID == null)
                localEndpointID = new UInt8((short) 1);

            // Radius defaults to 0
            if (radius == null)
                radius = new UInt8((short) 0);

            // NonMember Radius defaults to 7
            if (nonMemberRadius == null)
                nonMemberRadius = new UInt8((short) 7);

            // Response options are optional. When unset, they fall back to a freshly constructed
            // Bitmap8 rather than staying null, because hashCode and equals dereference them.
            if (responseOptions == null)
                responseOptions = new Bitmap8();

            if (frameControl == null)
                frameControl = new Bitmap8();            // no flags set

            if (manufacturerCode == null)
                manufacturerCode = new UInt16();        // not set

            if (transactionSequenceNumber == null)
                transactionSequenceNumber = new UInt8();  // Not set

            if (payload == null)
                payload = new OctetString();            // no payload - empty byte array

            // gatewayAPIVersion, protocolName, protocolVersion and messageType come from the
            // inherited builder state. The arguments are positional and several neighbouring
            // parameters share the type UInt8, so their order must match the constructor's
            // parameter list exactly or values would be swapped silently.
            return new ZCLMulticastMessage(gatewayAPIVersion, protocolName, protocolVersion, messageType, groupID,
                    localEndpointID, clusterID, radius, nonMemberRadius, responseOptions, frameControl, manufacturerCode,
                    transactionSequenceNumber, commandID, payload);
        }
    }
}
