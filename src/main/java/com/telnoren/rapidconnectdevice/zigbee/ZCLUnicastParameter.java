/*
 * Holds the addressing, security, ZCL header and payload values for one unicast command in
 * immutable fields, and the nested Builder is the only way to fill them. Builder setters store
 * values one by one: required setters throw NullPointerException on null at once, while optional
 * setters ignore null. create() first checks the required fields and the two fields whose need
 * depends on a bit in frame control or response options. It then puts default-constructed values
 * into any optional field still unset, so every getter of a built instance returns a non-null
 * value.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.Objects;

import belrarix.zigbee.ZigBee;

/**
 * Parameters of a ZCL unicast command, created through {@link Builder}.
 */
public class ZCLUnicastParameter {

    /**
     * Set once by the private constructor from a Builder that has passed create's checks and
     * defaulting, so none of these fields is null.
     */
    private final NodeId destinationNodeID;
    private final UInt8 destinationEndpointID;
    private final UInt8 localEndpointID;
    private final ClusterID clusterID;
    private final Bitmap8 options;
    private final UInt8 encryptionLevel;
    private final Bitmap8 frameControl;
    private final UInt16 manufacturerCode;
    private final UInt8 transactionSequenceNumber;
    private final UInt8 commandID;
    private final OctetString payload;

    private ZCLUnicastParameter(NodeId destinationNodeID,
                                UInt8 destinationEndpointID,
                                UInt8 localEndpointID,
                                ClusterID clusterID,
                                Bitmap8 options,
                                UInt8 encryptionLevel,
                                Bitmap8 frameControl,
                                UInt16 manufacturerCode,
                                UInt8 transactionSequenceNumber,
                                UInt8 commandID,
                                OctetString payload) {
        this.destinationNodeID = destinationNodeID;
        this.destinationEndpointID = destinationEndpointID;
        this.localEndpointID = localEndpointID;
        this.clusterID = clusterID;
        this.options = options;
        this.encryptionLevel = encryptionLevel;
        this.frameControl = frameControl;
        this.manufacturerCode = manufacturerCode;
        this.transactionSequenceNumber = transactionSequenceNumber;
        this.commandID = commandID;
        this.payload = payload;
    }

    public NodeId getDestinationNodeID() {
        return destinationNodeID;
    }

    public UInt8 getDestinationEndpointID() {
        return destinationEndpointID;
    }

    public UInt8 getLocalEndpointID() {
        return localEndpointID;
    }

    public ClusterID getClusterID() {
        return clusterID;
    }

    /**
     * Returns the options bitmap; its custom-sequence-number bit is what made the transaction
     * sequence number required when the object was built.
     */
    public Bitmap8 getResponseOptions() {
        return options;
    }

    public UInt8 getEncryptionLevel() {
        return encryptionLevel;
    }

    public Bitmap8 getFrameControl() {
        return frameControl;
    }

    /**
     * Either the code the caller set or a default-constructed UInt16 supplied by create; a
     * caller-set code is kept even if the manufacturer-specific frame control bit is clear.
     */
    public UInt16 getManufacturerCode() {
        return manufacturerCode;
    }

    public UInt8 getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }

    public UInt8 getCommandID() {
        return commandID;
    }

    /**
     * An empty OctetString when the builder was never given a payload.
     */
    public OctetString getPayload() {
        return payload;
    }

    /**
     * Every field starts null, and create writes defaults back into this builder's optional
     * fields, so a second create on the same builder treats those defaults as caller-set values.
     */
    public static class Builder {
        private NodeId destinationNodeID = null;
        private UInt8 destinationEndpointID = null;
        private UInt8 localEndpointID = null;
        private ClusterID clusterID = null;
        private Bitmap8 options = null;
        private UInt8 encryptionLevel = null;
        private Bitmap8 frameControl = null;
        private UInt16 manufacturerCode = null;
        private UInt8 transactionSequenceNumber = null;
        private UInt8 commandID = null;
        private OctetString payload = null;

        public Builder setDestinationNodeID(NodeId destinationNodeID) {
            // Fails fast with NullPointerException, whereas an unset required field only fails
            // later in create with IllegalStateException.
            Objects.requireNonNull(destinationNodeID);
            this.destinationNodeID = destinationNodeID;

            return this;
        }

        public Builder setDestinationEndpointID(UInt8 destinationEndpointID) {
            Objects.requireNonNull(destinationEndpointID);
            this.destinationEndpointID = destinationEndpointID;

            return this;
        }

        public Builder setLocalEndpointID(UInt8 localEndpointID) {
            Objects.requireNonNull(localEndpointID);
            this.localEndpointID = localEndpointID;

            return this;
        }

        public Builder setClusterID(ClusterID clusterID) {
            Objects.requireNonNull(clusterID);
            this.clusterID = clusterID;

            return this;
        }

        public Builder setResponseOptions(Bitmap8 options) {
            Objects.requireNonNull(options);
            this.options = options;

            return this;
        }

        public Builder setEncryptionLevel(UInt8 encryptionLevel) {
            Objects.requireNonNull(encryptionLevel);
            this.encryptionLevel = encryptionLevel;

            return this;
        }

        public Builder setFrameControl(Bitmap8 frameControl) {
            Objects.requireNonNull(frameControl);
            this.frameControl = frameControl;

            return this;
        }

        public Builder setManufacturerCode(UInt16 manufacturerCode) {
            // Null leaves any earlier value in place, because the field is optional; its absence
            // only matters when the manufacturer-specific frame control bit is set.
            if (manufacturerCode == null) {
                return this;
            }
            this.manufacturerCode = manufacturerCode;

            return this;
        }

        public Builder setTransactionSequenceNumber(UInt8 transactionSequenceNumber) {
            // Null is ignored; a missing number only fails create when the custom sequence number
            // bit is set in the response options.
            if (transactionSequenceNumber == null) {
                return this;
            }
            this.transactionSequenceNumber = transactionSequenceNumber;

            return this;
        }

        public Builder setCommandID(UInt8 commandID) {
            Objects.requireNonNull(commandID);
            this.commandID = commandID;

            return this;
        }

        public Builder setPayload(OctetString payload) {
            // Null is ignored, and create replaces a missing payload with an empty OctetString.
            if (payload == null) {
                return this;
            }
            this.payload = payload;

            return this;
        }

        public ZCLUnicastParameter create() {
            // Validation must come before defaulting: run the other way round, the default
            // manufacturer code and sequence number would satisfy the bit-dependent checks and
            // hide a missing value.
            checkRequiredParameters();
            resolveMissingNonRequiredParameters();

            return new ZCLUnicastParameter(
                    destinationNodeID,
                    destinationEndpointID,
                    localEndpointID,
                    clusterID,
                    options,
                    encryptionLevel,
                    frameControl,
                    manufacturerCode,
                    transactionSequenceNumber,
                    commandID,
                    payload
            );
        }

        /**
         * Throws IllegalStateException for the first missing value found, in this order, so a
         * builder missing several fields reports only the earliest one.
         */
        private void checkRequiredParameters() {
            if (destinationNodeID == null) {
                throw new IllegalStateException("Destination Node ID is missing");
            }
            if (destinationEndpointID == null) {
                throw new IllegalStateException("Destination EndpointID is missing");
            }
            if (localEndpointID == null) {
                throw new IllegalStateException("Local EndpointID is missing");
            }
            if (clusterID == null) {
                throw new IllegalStateException("ClusterID is missing");
            }
            if (options == null) {
                throw new IllegalStateException("Response Options is missing");
            }
            if (encryptionLevel == null) {
                throw new IllegalStateException("Encryption Level is missing");
            }
            if (frameControl == null) {
                throw new IllegalStateException("Frame Control is missing");
            }
            if (commandID == null) {
                throw new IllegalStateException("CommandID is missing");
            }
            // If frame control has the manufacturer-command bit set, a manufacturer code must have
            // been given; with the bit clear the code is optional.
            if (frameControl.isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_MANUFACTURER_COMMAND.toInt())) {
                if (manufacturerCode == null) {
                    throw new IllegalStateException("Manufacturer Specific Bit is set, missing manufacturer code");
                }
            }
            // Likewise, a set custom-sequence-number bit in the response options makes the
            // transaction sequence number mandatory.
            if (options.isBitSet(ZigBee.ResponseOption.CUSTOM_SEQUENCE_NUMBER_BIT_POS.getBitPosition())) {
                if (transactionSequenceNumber == null) {
                    throw new IllegalStateException("Custom Sequence Number Bit is set, missing custom transaction sequence number");
                }
            }
        }

        /**
         * Runs only after checkRequiredParameters has passed; each optional field still null
         * becomes a default-constructed instance, for example a builder given no payload yields an
         * empty OctetString.
         */
        private void resolveMissingNonRequiredParameters() {
            if (manufacturerCode == null) {
                manufacturerCode = new UInt16(); //just so it's non null
            }
            if (transactionSequenceNumber == null) {
                transactionSequenceNumber = new UInt8(); //just so it's non null
            }
            if (payload == null) {
                payload = new OctetString();
            }
        }

    }
}
