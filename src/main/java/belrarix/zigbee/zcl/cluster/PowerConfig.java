/*
 * Maps cluster 0x0001 to its attribute IDs and battery size codes, each constant pairing a label
 * with its number. Attributes convert to AttributeID and are found from an int. Battery sizes
 * convert to Enum8 and are found from a raw byte. Both lookups scan values() in declaration order
 * and return Optional.empty() when nothing matches. toString returns the label instead of the
 * constant name.
 */
package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.Enum8;

import java.util.Optional;

public class PowerConfig {

    /** Zigbee Cluster ID. */
    public static final int ID = 0x0001;

    /**
     * Revision value kept for this cluster, distinct from ID.
     */
    public static final int CLUSTER_REVISION = 0x02;

    public static ClusterID getClusterID() {
        return new ClusterID(ID);
    }

    public enum Attribute {
        /**
         * IDs fall into ranges: 0x000x and 0x001x for mains readings and settings, 0x002x for
         * battery readings, and 0x003x for battery settings, thresholds and alarm state.
         */
        MAINS_VOLTAGE("MainsVoltage", 0x0000),
        MAINS_FREQUENCY("MainsFrequency", 0x0001),
        MAINS_ALARM_MASK("MainsAlarmMask", 0x0010),
        MAINS_VOLTAGE_MIN_THRESHOLD("MainsVoltageMinThreshold", 0x0011),
        MAINS_VOLTAGE_MAX_THRESHOLD("MainsVoltageMaxThreshold", 0x0012),
        MAINS_VOTLAGE_DWELL_TRIP_POINT("MainsVoltageDwellTripPoint", 0x0013),
        BATTERY_VOLTAGE("BatteryVoltage", 0x0020),
        BATTERY_PERCENTAGE_REMAINING("BatteryPercentageRemaining", 0x0021),
        BATTERY_MANUFACTURER("BatteryManufacturer", 0x0030),
        BATTERY_SIZE("BatterySize", 0x0031),
        BATTERY_A_HR_RATING("BatteryAHrRating", 0x0032),
        BATTERY_QUANTITY("BatteryQuantity", 0x0033),
        BATTERY_RATED_VOLTAGE("BatteryRatedVoltage", 0x0034),
        BATTERY_ALARM_MASK("BatteryAlarmMask", 0x0035),
        BATTERY_VOLTAGE_MIN_THRESHOLD("BatteryVoltageMinThreshold", 0x0036),
        BATTERY_VOLTAGE_THRESHOLD1("BatteryVoltageThreshold1", 0x0037),
        BATTERY_VOLTAGE_THRESHOLD2("BatteryVoltageThreshold2", 0x0038),
        BATTERY_VOLTAGE_THRESHOLD3("BatteryVoltageThreshold3", 0x0039),
        BATTERY_PERCENTAGE_MIN_THRESHOLD("BatteryPercentageMinThreshold", 0x003a),
        BATTERY_PERCENTAGE_THRESHOLD1("BatteryPercentageThreshold1", 0x003b),
        BATTERY_PERCENTAGE_THRESHOLD2("BatteryPercentageThreshold2", 0x003c),
        BATTERY_PERCENTAGE_THRESHOLD3("BatteryPercentageThreshold3", 0x003d),
        BATTERY_ALARM_STATE("BatteryAlarmState", 0x003e);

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
            // Wraps the stored id unmasked; all IDs here lie between 0x0000 and 0x003e.
            return new AttributeID(id);
        }

        public static Optional<Attribute> getAttribute(int id) {
            // Unmasked int comparison; for example, 0x003e yields BATTERY_ALARM_STATE, while
            // 0x0014 falls in a gap between ranges and yields Optional.empty().
            for (Attribute attribute : values()) {
                if (attribute.getID() == id) {
                    return Optional.of(attribute);
                }
            }

            return Optional.empty();
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum BatterySize {
        NO_BATTERY("noBattery", (byte) 0x00),
        BUILT_IN("builtIn", (byte) 0x01),
        OTHER("other", (byte) 0x02),
        AA("aa", (byte) 0x03),
        AAA("aaa", (byte) 0x04),
        C("c", (byte) 0x05),
        D("d", (byte) 0x06),
        CR2("cr2", (byte) 0x07),
        CR123A("cr123a", (byte) 0x08),
        /**
         * 0xFF is cast to byte and stored as -1; callers must pass (byte) 0xFF, which
         * getBatterySize matches because it compares bytes.
         */
        UNKNOWN("unknown", (byte) 0xFF);

        private final byte value;
        private final String label;

        BatterySize(String label, byte value) {
            this.label = label;
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        public Enum8 toEnum8() {
            // Passes the signed byte as it is, so UNKNOWN is handed to Enum8 as -1.
            return new Enum8(getValue());
        }

        public static Optional<BatterySize> getBatterySize(byte id) {
            // For example, (byte) 0x08 yields CR123A, while (byte) 0x09 through (byte) 0xFE match
            // nothing and give Optional.empty().
            for (BatterySize batterySize : BatterySize.values()) {
                if (id == batterySize.getValue()) {
                    return Optional.of(batterySize);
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
