/*
 * Holds the identifier table for cluster 0x0003: its one attribute, the commands it accepts and
 * sends, and the trigger effect codes. Each is an enum constant that pairs a label with a numeric
 * ID. Callers turn constants into the serial library's ID types through getClusterID,
 * getAttributeID and toUInt8. They go the other way with the static lookups, which scan values()
 * in declaration order and return an empty Optional when nothing matches. toString returns the
 * label rather than the constant name, so output shows text such as "identifyTime".
 */
package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.UInt8;

import java.util.Objects;
import java.util.Optional;

public class Identify {

    /** Zigbee Cluster ID. */
    public static final int ID = 0x0003;

    /**
     * Revision value kept for this cluster, separate from the cluster ID.
     */
    public static final int CLUSTER_REVISION = 0x02;

    public static ClusterID getClusterID() {
        // Builds a new ClusterID from ID on every call.
        return new ClusterID(ID);
    }

    public enum Attribute {
        IDENTIFY_TIME("identifyTime", 0x0000);

        private final String label;
        private final int id;

        Attribute(String label, int id) {
            this.label = label;
            this.id = id;
        }

        public int getID() {
            return id;
        }

        public AttributeID getAttributeID() {
            return new AttributeID(id);
        }

        /**
         * Get attribute associated with id.
         */
        public static Optional<Attribute> getAttribute(int id) {
            // Linear scan; with a single constant, only 0x0000 matches, and any other ID,
            // including negatives or values above 0xFFFF, gives Optional.empty().
            for (Attribute attribute : values()) {
                if (attribute.getID() == id) {
                    return Optional.of(attribute);
                }
            }

            return Optional.empty();
        }

        public static Optional<Attribute> getAttribute(AttributeID attributeID) {
            // A null argument fails here with NullPointerException, before getValue is reached.
            Objects.requireNonNull(attributeID);
            return getAttribute(attributeID.getValue());
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Zigbee Identify commands.
     */
    public enum CommandReceived {
        IDENTIFY("identify", (byte) 0x00),
        IDENTIFY_QUERY("identifyQuery", (byte) 0x01),
        TRIGGER_EFFECT("triggerEffect", (byte) 0x40);

        private final String label;
        private final byte commandID;

        CommandReceived(String label, byte id) {
            this.label = label;
            this.commandID = id;
        }

        public byte getCommandID() {
            return commandID;
        }

        public UInt8 toUInt8() {
            // Masks the signed byte with 0xFF before widening, so TRIGGER_EFFECT's 0x40 becomes
            // 64, and a byte such as 0xFE would become 254 rather than -2.
            return new UInt8((short) (getCommandID() & 0xFF));
        }

        public static Optional<CommandReceived> getCommandReceived(byte id) {
            // IDENTIFY here and IDENTIFY_QUERY_RESPONSE in CommandGenerated both use 0x00, so a
            // raw byte alone does not identify a command; the caller must pick the enum that
            // matches the direction.
            for (CommandReceived commandReceived : values()) {
                if (commandReceived.getCommandID() == id) {
                    return Optional.of(commandReceived);
                }
            }

            return Optional.empty();
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Zigbee Identify commands.
     */
    public enum CommandGenerated {
        IDENTIFY_QUERY_RESPONSE("identifyQueryResponse", (byte) 0x00);

        private final String label;
        private final byte commandID;

        CommandGenerated(String label, byte id) {
            this.label = label;
            this.commandID = id;
        }

        public byte getCommandID() {
            return commandID;
        }

        public UInt8 toUInt8() {
            return new UInt8((short) (getCommandID() & 0xFF));
        }

        public static Optional<CommandGenerated> getCommandGenerated(byte id) {
            for (CommandGenerated commandGenerated : values()) {
                if (commandGenerated.commandID == id) {
                    return Optional.of(commandGenerated);
                }
            }

            return Optional.empty();
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum TriggerEffect {
        BLINK("blink", (byte) 0x00),
        BREATHE("breathe", (byte) 0x01),
        OKAY("okay", (byte) 0x02),
        CHANNEL_CHANGE("channelChange", (byte) 0x0b),
        /**
         * 0xfe and 0xff are cast to byte and stored as -2 and -1, so any comparison with value
         * must be made between bytes, not against the ints 254 or 255.
         */
        FINISH_EFFECT("finishEffect", (byte) 0xfe),
        STOP_EFFECT("stopEffect", (byte) 0xff);

        private final String label;
        private final byte value;

        TriggerEffect(String label, byte value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
