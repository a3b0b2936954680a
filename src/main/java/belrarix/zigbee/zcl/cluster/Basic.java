/*
 * Describes a cluster with ID 0x00 and revision 3. Its Attribute enum pairs five display labels
 * with attribute IDs 0 to 4, with lookups from an int or an AttributeID that give an empty
 * Optional when no ID matches. Its Command enum holds a single placeholder entry with command ID
 * 0.
 */
package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.UInt8;

import java.util.Optional;

public class Basic {
    public final static int ID = 0x00;
    public final static int CLUSTER_REVISION = 3;

    public static ClusterID getClusterID() {
        return new ClusterID(ID);
    }

    public enum Attribute {

        ZCL_VERSION("zCLVersion", 0), APPLICATION_VERSION("applicationVersion", 1), STACK_VERSION("stackVersion", 2), HW_VERSION("hardwareVersion", 3),
        MFG_NAME("manufacturerName", 4);

        private final String label;
        private final int id;

        Attribute(final String label, int id) {
            this.label = label;
            this.id = id;
        }

        public int getID() {
            return id;
        }

        public AttributeID getAttributeID() {
            // Masks the ID to 16 bits before building the AttributeID; the IDs 0 to 4 pass through
            // unchanged.
            return new AttributeID(this.id & 0xFFFF);
        }

        /**
         * Linear search over values(); an ID above 4 gives an empty Optional.
         */
        public static Optional<Attribute> getAttribute(int id) {
            for (Attribute attribute: Attribute.values()) {
                if (attribute.getID() == id) {
                    return Optional.of(attribute);
                }
            }
            return Optional.empty();
        }

        public static Optional<Attribute> getAttribute(AttributeID attributeID) {
            return getAttribute(attributeID.getValue());
        }

        /**
         * Returns the camel-case label, so logging or string concatenation shows manufacturerName
         * rather than MFG_NAME.
         */
        @Override
        public String toString() {
            return this.label;
        }

    };


    public enum Command {

        TBD("NA", (byte) 0x0);

        private final String label;
        private final byte commandID;

        Command(String label, byte commandID) {
            this.label = label;
            this.commandID = commandID;
        }

        public byte getCommandID() {
            return this.commandID;
        }

        public UInt8 toUInt8() {
            // Widens the byte without an 0xFF mask, so a negative byte would stay negative; TBD's
            // 0 is unaffected.
            return new UInt8((short) this.commandID);
        }

        @Override
        public String toString() {
            return this.label;
        }
    }
}
