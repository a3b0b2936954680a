/*
 * Maps cluster 0x0020 to its attribute IDs and to two command enums, split by which side generates
 * the command, server or client. Attributes are found from an int or a non-null AttributeID by
 * scanning values(), and Optional.empty() comes back when nothing matches. The command enums
 * expose only their byte ID and label, with no lookup and no UInt8 conversion. toString on every
 * enum returns the label.
 */
package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;

import java.util.Objects;
import java.util.Optional;

public class PollControl {

    /** Zigbee Cluster ID. */
    public static final int ID = 0x0020;

    public static ClusterID getClusterID() {
        return new ClusterID(ID);
    }

    public enum Attribute {
        CHECK_IN_INTERVAL("checkInInterval", 0x0000),
        LONG_POLL_INTERVAL("longPollInterval", 0x0001),
        SHORT_POLL_INTERVAL("shortPollInterval", 0x0002),
        FAST_POLL_INTERVAL("fastPollInterval", 0x0003),
        CHECK_IN_INTERVAL_MIN("checkInIntervalMin", 0x0004),
        LONG_POLL_INTERVAL_MIN("longPollIntervalMin", 0x0005),
        FAST_POLL_TIMEOUT_MAX("fastPollTimeoutMax", 0x0006);

        private final String label;
        private final int id;

        Attribute(String label, int id) {
            this.label = label;
            this.id = id;
        }

        /**
         * Returns this Attribute 16-bit identifier.
         *
         * @return the ID
         */
        public int getId() {
            // Returns id unmasked; the IDs here run from 0x0000 to 0x0006.
            return id;
        }

        public AttributeID getAttributeID() {
            return new AttributeID(id);
        }

        /**
         * Get attribute associated with id.
         */
        public static Optional<Attribute> getAttribute(int id) {
            for (Attribute attribute : values()) {
                // For example, 0x0003 yields FAST_POLL_INTERVAL, while any id outside 0x0000 to
                // 0x0006 gives Optional.empty().
                if (attribute.getId() == id) {
                    return Optional.of(attribute);
                }
            }

            return Optional.empty();
        }

        public static Optional<Attribute> getAttribute(AttributeID attributeID) {
            // Null is rejected with NullPointerException before getValue is reached.
            Objects.requireNonNull(attributeID);
            return getAttribute(attributeID.getValue());
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum ServerCommandGenerated {
        /**
         * The only server-generated command; its ID, 0x00, is also used by CHECK_IN_RESPONSE in
         * ClientCommandGenerated.
         */
        CHECK_IN("checkIn", (byte) 0x00);

        private final String label;
        private final byte commandID;

        ServerCommandGenerated(String label, byte id) {
            this.label = label;
            this.commandID = id;
        }

        public byte getCommandID() {
            return commandID;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum ClientCommandGenerated {
        /**
         * Because CHECK_IN and CHECK_IN_RESPONSE share 0x00, a byte alone cannot name a command;
         * the enum has to be chosen by which side sent it.
         */
        CHECK_IN_RESPONSE("checkInResponse", (byte) 0x00),
        FAST_POLL_STOP("fastPollStop", (byte) 0x01),
        SET_LONG_POLL_INTERVAL("setLongPollInterval", (byte) 0x02),
        SET_SHORT_POLL_INTERVAL("setShortPollInterval", (byte) 0x03);

        private final String label;
        private final byte commandID;

        ClientCommandGenerated(String label, byte id) {
            this.label = label;
            this.commandID = id;
        }

        public byte getCommandID() {
            return commandID;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
