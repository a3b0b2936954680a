/*
 * Maps cluster 0x0406 to its attribute IDs and to the occupancy sensor type values, each constant
 * pairing a label with its number. Attributes are found from an int or from an AttributeID, and a
 * null AttributeID is rejected up front. Sensor types are found from a raw byte. Every lookup
 * scans values() in declaration order and returns Optional.empty() when nothing matches, and
 * toString returns the label.
 */
package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;

import java.util.Objects;
import java.util.Optional;

public class Occupancy {

    /** Zigbee Cluster ID. */
    public static final int ID = 0x0406;

    public static ClusterID getClusterID() {
        return new ClusterID(ID);
    }

    public enum Attribute {
        OCCUPANCY("Occupancy", 0x0000),
        OCCUPANCY_SENSOR_TYPE("OccupancySensorType", 0x0001),
        /**
         * Attribute IDs are grouped by sensing method: 0x000x for general state, 0x001x for PIR
         * settings and 0x002x for ultrasonic settings.
         */
        PIR_OCCUPIED_TO_UNOCCUPIED_DELAY("PIROccupiedToUnoccupiedDelay", 0x0010),
        PIR_UNOCCUPIED_TO_OCCUPIED_DELAY("PIRUnoccupiedToOccupiedDelay", 0x0011),
        PIR_UNOCCUPIED_TO_OCCUPIED_THRESHOLD("PIRUnoccupiedToOccupiedThreshold", 0x0012),
        ULTRASONIC_OCCUPIED_TO_UNOCCUPIED_DELAY("UltrasonicOccupiedToUnoccupiedDelay", 0x0020),
        ULTRASONIC_UNOCCUPIED_TO_OCCUPIED_DELAY("UltrasonicUnoccupiedToOccupiedDelay", 0x0021),
        ULTRASONIC_UNOCCUPIED_TO_OCCUPIED_THRESHOLD("UltrasonicUnoccupiedToOccupiedThreshold", 0x0022);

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
            // Passes the stored id as it is; all IDs here lie between 0x0000 and 0x0022.
            return new AttributeID(getID());
        }

        public static Optional<Attribute> getAttribute(int id) {
            for (Attribute attribute : values()) {
                if (attribute.getID() == id) {
                    return Optional.of(attribute);
                }
            }

            return Optional.empty();
        }

        public static Optional<Attribute> getAttribute(AttributeID attributeID) {
            // Throws NullPointerException for a null argument before any lookup runs.
            Objects.requireNonNull(attributeID);
            return getAttribute(attributeID.getValue());
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum OccupancySensorType {
        PIR("PIR", (byte) 0x00),
        ULTRASONIC("Ultrasonic", (byte) 0x01),
        PIR_AND_ULTRASONIC("PIRAndUltrasonic", (byte) 0x02);

        private final String label;
        private final byte value;

        OccupancySensorType(String label, byte value) {
            this.label = label;
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        public static Optional<OccupancySensorType> getOccupancySensorType(byte id) {
            // Compares bytes directly; for example, (byte) 0x02 yields PIR_AND_ULTRASONIC and
            // (byte) 0x03 yields Optional.empty().
            for (OccupancySensorType sensorType : values()) {
                if (sensorType.getValue() == id) {
                    return Optional.of(sensorType);
                }
            }

            return Optional.empty();
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
