/*
 * Maps cluster 0x0008 to its attribute and command IDs, each enum constant pairing a display label
 * with its numeric ID. Attributes can be found from an int or an AttributeID and converted back
 * with getAttributeID. Commands convert to UInt8 but have no reverse lookup here. toString returns
 * the label.
 */
package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.UInt8;

import java.util.Optional;

public class LevelControl {

    /** Zigbee Cluster ID. */
    public static final int ID = 0x0008;

    public static ClusterID getClusterID() {
        return new ClusterID(ID);
    }

    public enum Attribute {
        CURRENT_LEVEL("currentLevel", 0x0000),
        REMAINING_TIME("remainingTime", 0x0001),
        ON_OFF_TRANSITION_TIME("onOffTransitionTime", 0x0010),
        ON_LEVEL("onLevel", 0x0011),
        ON_TRANSITION_TIME("onTransitionTime", 0x0012),
        OFF_TRANSITION_TIME("offTransitionTime", 0x0013),
        DEFAULT_MOVE_RATE("defaultMoveRate", 0x0014);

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
            // Masks to the low 16 bits before wrapping; every ID here is at most 0x0014, so the
            // mask leaves each one unchanged.
            return new AttributeID(id & 0xFFFF);
        }

        public static Optional<Attribute> getAttribute(int id) {
            // Compares against the unmasked id and returns the first match in declaration order,
            // or Optional.empty(); for example, 0x0011 yields ON_LEVEL.
            for (Attribute attribute : values()) {
                if (attribute.getID() == id) {
                    return Optional.of(attribute);
                }
            }

            return Optional.empty();
        }

        public static Optional<Attribute> getAttribute(AttributeID attributeID) {
            // There is no null check here, so a null argument fails with NullPointerException at
            // getValue.
            return getAttribute(attributeID.getValue());
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Level Control Commands
     */
    public enum Command {
        MOVE_TO_LEVEL("moveToLevel", (byte) 0x00),
        MOVE("move", (byte) 0x01),
        STEP("step", (byte) 0x02),
        STOP("stop", (byte) 0x03),
        MOVE_TO_LEVEL_WITH_ON_OFF("moveToLevelWithOnOff", (byte) 0x04),
        MOVE_WITH_ON_OFF("moveWithOnOff", (byte) 0x05),
        STEP_WITH_ON_OFF("stepWithOnOff", (byte) 0x06);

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
            // Widens the byte without masking; since all IDs run from 0x00 to 0x06, each keeps its
            // value, so STOP gives 3.
            return new UInt8((short) commandID);
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
