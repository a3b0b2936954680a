/*
 * Models the fan control cluster: a fixed cluster id, an enum of its two attributes, and two enums
 * that map fan mode and mode sequence values to byte codes and string labels. Each lookup scans
 * the constants from values() and returns an Optional, which is empty when nothing matches. Each
 * enum's toString returns its label, and the string lookups compare against that label. Renaming a
 * label therefore changes which strings parse. Nothing is shared between the types except these
 * constants.
 */
package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;

import java.util.Optional;
import java.util.stream.Stream;

public class FanControl {
    /**
     * 0x0202 is 514 in decimal, and CLUSTER_ID wraps this same number.
     */
    public final static int ID = 0x0202;
    /**
     * One shared instance, built when the class loads.
     */
    public final static ClusterID CLUSTER_ID = new ClusterID(ID);

    public enum Attribute {
        FAN_MODE("FanMode", 0),
        FAN_MODE_SEQUENCE("FanModeSequence", 1);

        private final String label;
        private final int id;

        Attribute(final String label, final int id) {
            this.label = label;
            this.id = id;
        }

        public int getID() {
                return this.id;
        }


        /**
         * Masking keeps the low 16 bits. The ids here are 0 and 1, so they pass through unchanged.
         * Each call builds a new AttributeID.
         */
        public AttributeID getAttributeID() {
            return new AttributeID(getID() & 0xFFFF);
        }

        /**
         * Ids outside 0 to 0xFFFE, including 0xFFFF, throw IllegalArgumentException. An id inside
         * the range with no matching constant gives an empty Optional.
         */
        public static Optional<Attribute> getAttribute(final int id) {
            if (AttributeID.MIN_VALUE <= id && AttributeID.MAX_VALUE >= id) {
                // The two constants have distinct ids, so at most one can match, and findAny
                // returns that one.
                return Stream.of(Attribute.values()).filter(attr -> id == attr.getID()).findAny();
            }

            throw new IllegalArgumentException("Attribute Must Be Within 0 and " + AttributeID.MAX_VALUE);
        }

        public static Optional<Attribute> getAttribute(final AttributeID attributeID) {
            // A null argument throws NullPointerException on getValue before the range check runs.
            return getAttribute(attributeID.getValue());
        }

        @Override
        public String toString() {
            // Returns the label, such as "FanMode", not the constant name FAN_MODE.
            return this.label;
        }
    }

    /**
     * Byte values 0x00 to 0x06. The string form is the lowercase label.
     */
    public enum FanModeEnum {
        OFF("off", (byte) 0x00),
        LOW("low", (byte) 0x01),
        MEDIUM("medium", (byte) 0x02),
        HIGH("high", (byte) 0x03),
        ON("on", (byte) 0x04),
        AUTO("auto", (byte) 0x05),
        SMART("smart", (byte) 0x06);

        public static final String TYPE_NAME = "fanModeEnum";

        private final String label;
        private final byte value;

        FanModeEnum(String label, byte value) {
            this.label = label;
            this.value = value;
        }

        public byte getValue() {
            return this.value;
        }

        /**
         * Compares raw bytes. For example, (byte) 0x05 gives AUTO, and (byte) 0x07 gives an empty
         * Optional.
         */
        public static Optional<FanModeEnum> getFanMode(byte value) {
            for (FanModeEnum mode: FanModeEnum.values()) {
                if (mode.getValue() == value) {
                    return Optional.of(mode);
                }
            }
            return Optional.empty();
        }

        /**
         * Matches the label ignoring case. For example, "Medium" finds MEDIUM. A null name gives
         * an empty Optional.
         */
        public static Optional<FanModeEnum> getFanMode(String name) {
            for (FanModeEnum mode: FanModeEnum.values()) {
                if (mode.toString().equalsIgnoreCase(name)) {
                    return Optional.of(mode);
                }
            }
            return Optional.empty();
        }


        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Byte values run from 0x00 to 0x04, and each constant's string form is its camelCase label.
     */
    public enum FanModeSequenceEnum {
        LOW_MED_HIGH("lowMedHigh", (byte) 0x00),
        LOW_HIGH("lowHigh", (byte) 0x01),
        LOW_MED_HIGH_AUTO("lowMedHighAuto", (byte) 0x02),
        LOW_HIGH_AUTO("lowHighAuto", (byte) 0x03),
        ON_AUTO("onAuto", (byte) 0x04);

        private final String label;
        private final byte value;

        FanModeSequenceEnum(String label, byte value) {
            this.label = label;
            this.value = value;
        }

        public byte getValue() {
            return this.value;
        }

        /**
         * A byte with no matching constant gives an empty Optional.
         */
        public static Optional<FanModeSequenceEnum> getFanModeSequence(byte value) {
            // For example, (byte) 0x02 gives LOW_MED_HIGH_AUTO, and (byte) 0x05 gives an empty
            // Optional.
            for (FanModeSequenceEnum mode: FanModeSequenceEnum.values()) {
                if (mode.getValue() == value) {
                    return Optional.of(mode);
                }
            }
            return Optional.empty();
        }

        /**
         * Matches the label, not the constant name. For example, "lowmedhigh" finds LOW_MED_HIGH,
         * but "LOW_MED_HIGH" gives an empty Optional.
         */
        public static Optional<FanModeSequenceEnum> getFanModeSequence(String name) {
            for (FanModeSequenceEnum modeSequence: FanModeSequenceEnum.values()) {
                if (modeSequence.toString().equalsIgnoreCase(name)) {
                    return Optional.of(modeSequence);
                }
            }
            return Optional.empty();
        }

        @Override
        public String toString() {
            // The label returned here is the text the string lookup compares against.
            return this.label;
        }
    }
}
