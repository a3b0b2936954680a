/*
 * Describes a cluster with ID 0x0500: enums for its attributes, the commands it receives and
 * generates, zone states, zone types, enroll response codes and status bits. Each enum pairs a
 * label, which toString returns, with a numeric code, and offers a static lookup that searches
 * values() linearly and gives an empty Optional when nothing matches. ZoneStatus ties bit
 * positions of the 16-bit zone status attribute to text for the set and clear states, and can list
 * which of those bits a Bitmap16 has set.
 */
package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap16;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.UInt8;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IASZone {
    public final static int ID = 0x0500;

    public static ClusterID getClusterID() {
        return new ClusterID(ID);
    }

    public enum Attribute {

        /**
         * IDs run 0x0000 to 0x0002 and 0x0010 to 0x0013; an ID in the gap, such as 0x0005, finds
         * no attribute.
         */
        ZONE_STATE("ZoneState", 0x0000)
        , ZONE_TYPE("ZoneType", 0x0001)
        , ZONE_STATUS("ZoneStatus", 0x0002)
        , IAS_CIE_ADDRESS("IasCieAddress", 0x0010)
        , ZONE_ID("ZoneId", 0x0011)
        , NUMBER_OF_ZONE_SENSITIVITY_LEVELS_SUPPORTED("NumZoneSensitivityLevelsSupported", 0x0012)
        , CURRENT_ZONE_SENSITIVITY_LEVEL("CurrentZoneSensitivityLevel", 0x0013)
        ;

        private final String label;
        private final int id;

        Attribute(final String label, int id) {
            this.label = label;
            this.id = id;
        }

        public int getID() {
            return this.id;
        }

        /**
         * Passes the ID unmasked; every ID here already fits in 16 bits.
         */
        public AttributeID getAttributeID() {
            return new AttributeID(this.id);
        }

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

        @Override
        public String toString() {
            return this.label;
        }
    };

    /**
     * Codes 0x00 to 0x02, the same range as CommandGenerated, so the direction of the message
     * decides which enum to look in.
     */
    public enum CommandReceived {
        ZONE_ENROLL_RESPONSE("zoneEnrollResponse", (byte) 0x00),
        INITIATE_NORMAL_OPERATION_MODE("initNormalOperatioMode", (byte) 0x01),
        INITIATE_TEST_MODE("initTestMode", (byte) 0x02);

        private final String label;
        private final byte commandID;

        CommandReceived(String label, byte commandID) {
            this.label = label;
            this.commandID = commandID;
        }

        public byte getCommandID() {
            return this.commandID;
        }

        public UInt8 toUInt8() {
            // The 0xFF mask keeps a byte such as (byte) 0x80 at 128 instead of -128.
            return new UInt8((short) (this.commandID & 0xFF));
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    public enum CommandGenerated {
        ZONE_STATUS_CHANGE_NOTIFICATION("zoneStatusChangeNotification", (byte) 0x00),
        ZONE_ENROLL_REQUEST("zoneEnrollRequest", (byte) 0x01),
        ;

        private final String label;
        private final byte commandID;

        CommandGenerated(String label, byte commandID) {
            this.label = label;
            this.commandID = commandID;
        }

        public byte getCommandID() {
            return this.commandID;
        }

        public UInt8 toUInt8() {
            return new UInt8((short) (this.commandID & 0xFF));
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Only the bytes 0x00 and 0x01 map to a state; getZoneState of any other byte, such as 0x02,
     * is empty.
     */
    public enum ZoneState {
        NOT_ENROLLED("notEnrolled", (byte) 0x00),
        ENROLLED("enrolled", (byte) 0x01),
        ;
        private final String label;
        private final byte value;

        ZoneState(String label, byte value) {
            this.label = label;
            this.value = value;
        }

        public byte getValue() {
            return this.value;
        }

        public static Optional<ZoneState> getZoneState(byte value) {
            for (ZoneState state: ZoneState.values()) {
                if (state.getValue() == value) {
                    return Optional.of(state);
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
     * Each type carries a label, a 16-bit type code and up to two alarm descriptions; types with
     * fewer alarms get empty strings in their place.
     */
    public enum ZoneType {
        STANDARD_CIE("standardCie", 0x0000, "System Alarm")
        , MOTION_SENSOR("motionSensor", 0x000D, "Intrusion Indication", "Presence Indication")
        , CONTACT_SWITCH("contactSwitch", 0x0015, "1st Portal Open-Close", "2nd Portal Open-Close")
        , FIRE_SENSOR("fireSensor", 0x0028, "Fire Indication")
        , WATER_SENSOR("waterSensor", 0x002A, "Water Overflow Indication")
        , CARBON_MONOXIDE_SENSOR("carbonMonoxideSensor", 0x002B, "CO Indication", "Cooking Indication")
        , PERSONAL_EMERGENCY_DEVICE("personalEmergencyDevice", 0x002C, "Fall/Concussion", "Emergency Button")
        , VIBRATION_MOVEMENT_SENSOR("vibrationMotionSensor", 0x002D, "Movement Indication")
        , REMOTE_CONTROL("remoteControl", 0x010F, "Panic", "Emergency")
        , KEY_FOB("keyFob", 0x0115, "Panic", "Emergency")
        , KEY_PAD("keyPad", 0x021D, "Panic", "Emergency")
        , STANDARD_WARNING_DEVICE("standardWarningDevice", 0x0225)
        , GLASS_BREAK_SENSOR("glassBreakSensor", 0x0226, "Glass Breakage Detected")
        , SECURITY_REPEATER("securityRepeater", 0x0229)
        , INVALID_ZONE_TYPE("invalidZoneType", 0xFFFF)
        ;

        private final String label;
        private final int value;
        private final String alarm1;
        private final String alarm2;

        /**
         * Chains to the four-argument constructor, so alarm1 and alarm2 are empty strings rather
         * than null.
         */
        ZoneType(String label, int value) {
            this(label, value, "", "");
        }

        ZoneType(String label, int value, String alarm1) {
            this(label, value, alarm1, "");
        }

        ZoneType(String label, int value, String alarm1, String alarm2) {
            this.label = label;
            // Stores the code masked to 16 bits, so getZoneType matches INVALID_ZONE_TYPE only for
            // 0xFFFF (65535); -1 finds nothing.
            this.value = value & 0xFFFF;
            this.alarm1 = alarm1;
            this.alarm2 = alarm2;
        }


        public int getValue() {
            return this.value;
        }

        /**
         * Exact match against the masked codes, which are all distinct: 0x0115 gives KEY_FOB and
         * 0x0016 gives empty.
         */
        public static Optional<ZoneType> getZoneType(int value) {
            for (ZoneType type: ZoneType.values()) {
                if (type.getValue() == value) {
                    return Optional.of(type);
                }
            }
            return Optional.empty();
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    public enum EnrollResponseCode {
        SUCCESS("success", (byte) 0x00),
        NOT_SUPPORTED("notSupported", (byte) 0x01),
        NO_ENROLL_PERMIT("noEnrollPermit", (byte) 0x02),
        TOO_MANY_ZONES("tooManyZones", (byte) 0x03);

        private final String label;
        private byte code;

        EnrollResponseCode(String label, byte code) {
            this.label = label;
            this.code = code;
        }

        public byte getCode() {
            return this.code;
        }

        /**
         * Only codes 0x00 to 0x03 map to a response; any other byte gives an empty Optional.
         */
        public static Optional<EnrollResponseCode> getEnrollResponseCode(byte code) {
            for (EnrollResponseCode enrollResponseCode: EnrollResponseCode.values()) {
                if (enrollResponseCode.getCode() == code) {
                    return Optional.of(enrollResponseCode);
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
     * Each constant names a bit position in the zone status bitmap, as passed to
     * Bitmap16.isBitSet, with the text shown when that bit is set (triggered) and when it is
     * clear.
     */
    public enum ZoneStatus {
          ALARM1("alarm1", 0, "Opened", "Closed")
        , ALARM2("alarm2", 1, "Opened", "Closed")
        , TAMPER("tamper", 2, "Tampered", "Not Tampered")
        , BATTERY("battery", 3, "Low", "Ok")
        , SUPERVISION_REPORTS("supervisionReports", 4, "Reports", "Does Not Report")
        , RESTORE_REPORTS("restoreReports", 5, "Reports Restore", "Does Not Report Restore")
        , TROUBLE("trouble", 6, "Failure", "Ok")
        , AC_MAINS("acMains", 7, "Fault", "Ok")
        , TEST("test", 8, "Test Mode", "Operation Mode")
        , BATTERY_DEFECT("batteryDefect", 9, "Defect Detected", "No Defect")
        ;

        private final String label;
        private final int bitNumber;
        private final String triggeredValue;
        private final String notTriggeredValue;

        ZoneStatus(String label, int bitNumber, String triggeredValue, String notTriggeredValue) {
            this.label = label;
            this.bitNumber = bitNumber;
            this.triggeredValue = triggeredValue;
            this.notTriggeredValue = notTriggeredValue;
        }

        public int getBitNumber() {
            return this.bitNumber;
        }

        public String getTriggeredValue() {
            return this.triggeredValue;
        }

        public String getNotTriggeredValue() {
            return this.notTriggeredValue;
        }

        /**
         * Positions 0 to 9 each map to one constant; any other number is empty.
         */
        public static Optional<ZoneStatus> getZoneStatus(int bitNumber) {
            for (ZoneStatus zoneStatus: ZoneStatus.values()) {
                if (zoneStatus.getBitNumber() == bitNumber) {
                    return Optional.of(zoneStatus);
                }
            }
            return Optional.empty();
        }

        /**
         * Builds a new list on each call, in declaration order, which is also ascending bit order.
         */
        public static List<ZoneStatus> getZoneStatuses() {
            return Stream.of(ZoneStatus.values()).collect(Collectors.toList());
        }

        public static List<ZoneStatus> getZoneStatuses(final Bitmap16 zoneStatusAttribute) {

            // Keeps the statuses whose bit isBitSet reports as set, in ascending bit order: if
            // only positions 0 and 3 are set, the result is [ALARM1, BATTERY]. A null bitmap
            // throws NullPointerException as soon as the filter runs.
            return getZoneStatuses().stream().filter( zoneStatus -> zoneStatusAttribute.isBitSet(zoneStatus.getBitNumber())).collect(Collectors.toList());
        }

        @Override
        public String toString() {
            return this.label;
        }
    }
}
