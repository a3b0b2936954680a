/*
 * Maps cluster 0x0006 to its attribute and command IDs as labeled enum constants. Attributes
 * convert to AttributeID and back through the int or AttributeID lookup. Commands convert to UInt8
 * but have no reverse lookup here. toString returns the label.
 */
package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.UInt8;

import java.util.Optional;

public class OnOff {

    /** Zigbee Cluster ID. */
    public static final int ID = 0x0006;

    public static ClusterID getClusterID() {
        return new ClusterID(ID);
    }

    public enum Attribute {
        ON_OFF("onOff", 0x0000),
        GLOBAL_SCENE_CONTROL("globalSceneControl", 0x4000),
        ON_TIME("onTime", 0x4001),
        OFF_WAIT_TIME("offWaitTime", 0x4002);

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
            // Masks to 16 bits; the highest ID, 0x4002, is below 0x8000, so every value passes
            // through unchanged.
            return new AttributeID(id & 0xFFFF);
        }

        /**
         * Get attribute associated with id.
         */
        public static Optional<Attribute> getAttribute(int id) {
            for (Attribute attribute : values()) {
                // Returns the first match in declaration order; for example, 0x4001 yields ON_TIME
                // and 0x0001 yields Optional.empty().
                if (attribute.getID() == id) {
                    return Optional.of(attribute);
                }
            }

            return Optional.empty();
        }

        public static Optional<Attribute> getAttribute(AttributeID attributeID) {
            // A null argument fails with NullPointerException at getValue.
            return getAttribute(attributeID.getValue());
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum Command {
        OFF("off", (byte) 0x00),
        ON("on", (byte) 0x01),
        TOGGLE("toggle", (byte) 0x02),
        OFF_WITH_EFFECT("offWithEffect", (byte) 0x40),
        ON_WITH_RECALL_GLOBAL_SCENE("onWithRecallGlobalScene", (byte) 0x41),
        ON_WITH_TIMED_OFF("onWithTimedOff", (byte) 0x42);

        private final String label;
        private final byte commandID;

        Command(String label, byte id) {
            this.label = label;
            this.commandID = id;
        }

        public byte getCommandID() {
            return commandID;
        }

        public UInt8 toUInt8() {
            // Widens without masking; all IDs run from 0x00 to 0x42 with none having the sign bit
            // set, so ON_WITH_TIMED_OFF becomes 66.
            return new UInt8((short) commandID);
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
