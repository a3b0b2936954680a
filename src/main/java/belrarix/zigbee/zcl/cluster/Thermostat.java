/*
 * Defines the identifiers of one cluster: its 16-bit cluster number, attribute numbers with
 * display labels, command numbers with a direction flag, and three byte-coded mode sets. Callers
 * go from a raw number or text to a constant through the static lookups, which return an empty
 * Optional rather than throwing when nothing matches. They go from a constant back to the wire
 * form through getID, getValue or getAttributeID. Every field is final and set once per constant,
 * so no state changes after class loading.
 */
package belrarix.zigbee.zcl.cluster;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;

import java.util.Optional;
import java.util.stream.Stream;

public final class Thermostat {

    /**
     * Cluster number 0x0201, which is 513 in decimal.
     */
    public static final int ID = 0x0201;

    /**
     * Returns a new ClusterID on each call, so two results are distinct objects even though they
     * carry the same number.
     */
    public static ClusterID getClusterID() {
        return new ClusterID(ID);
    }

    /**
     * Attribute numbers are not contiguous: 0x000A-0x000F, 0x001F, 0x0026-0x0028, 0x002A-0x002F
     * and 0x0033-0x003F have no constant, so lookups of those numbers return empty.
     */
    public enum Attribute {
        LOCAL_TEMPERATURE("LocalTemperature", 0x0000),
        OUTDOOR_TEMPERATURE("OutdoorTemperature", 0x0001),
        OCCUPANCY("Occupancy", 0x0002),
        ABS_MIN_HEAT_SETPOINT_LIMIT("AbsMinHeatSetpointLimit", 0x0003),
        ABS_MAX_HEAT_SETPOINT_LIMIT("AbsMaxHeatSetpointLimit", 0x0004),
        ABS_MIN_COOL_SETPOINT_LIMIT("AbsMinCoolSetpointLimit", 0x0005),
        ABS_MAX_COOL_SETPOINT_LIMIT("AbsMaxCoolSetpointLimit", 0x0006),
        PI_COOLING_DEMAND("PICoolingDemand", 0x0007),
        PI_HEATING_DEMAND("PIHeatingDemand", 0x0008),
        HVAC_SYSTEM_TYPE_CONFIGURATION("HVACSystemTypeConfiguration", 0x0009),
        LOCAL_TEMPERATURE_CALIBRATION("LocalTemperatureCalibration", 0x0010),
        OCCUPIED_COOLING_SETPOINT("OccupiedCoolingSetpoint", 0x0011),
        OCCUPIED_HEATING_SETPOINT("OccupiedHeatingSetpoint", 0x0012),
        UNOCCUPIED_COOLING_SETPOINT("UnoccupiedCoolingSetpoint", 0x0013),
        UNOCCUPIED_HEATING_SETPOINT("UnoccupiedHeatingSetpoint", 0x0014),
        MIN_HEAT_SETPOINT_LIMIT("MinHeatSetpointLimit", 0x0015),
        MAX_HEAT_SETPOINT_LIMIT("MaxHeatSetpointLimit", 0x0016),
        MIN_COOL_SETPOINT_LIMIT("MinCoolSetpointLimit", 0x0017),
        MAX_COOL_SETPOINT_LIMIT("MaxCoolSetpointLimit", 0x0018),
        MIN_SETPOINT_DEAD_BAND("MinSetpointDeadBand", 0x0019),
        REMOTE_SENSING("RemoteSensing", 0x001A),
        CONTROL_SEQUENCE_OF_OPERATION("ControlSequenceOfOperation", 0x001B),
        SYSTEM_MODE("SystemMode", 0x001C),
        ALARM_MASK("AlarmMask", 0x001D),
        THERMOSTAT_RUNNING_MODE("ThermostatRunningMode", 0x001E),
        START_OF_WEEK("StartOfWeek", 0x0020),
        NUMBER_OF_WEEKLY_TRANSITIONS("NumberOfWeeklyTransitions", 0x0021),
        NUMBER_OF_DAILY_TRANSITIONS("NumberOfDailyTransitions", 0x0022),
        TEMPERATURE_SETPOINT_HOLD("TemperatureSetpointHold", 0x0023),
        TEMPERATURE_SETPOINT_HOLD_DURATION("TemperatureSetpointHoldDuration", 0x0024),
        THERMOSTAT_PROGRAMMING_OPERATION_MODE("ThermostatProgrammingOperationMode", 0x0025),
        THERMOSTAT_RUNNING_STATE("ThermostatRunningState", 0x0029),
        SETPOINT_CHANGE_SOURCE("SetpointChangeSource", 0x0030),
        SETPOINT_CHANGE_AMOUNT("SetpointChangeAmount", 0x0031),
        SETPOINT_CHANGE_SOURCE_TIMESTAMP("SetpointChangeSourceTimestamp", 0x0032),
        AC_TYPE("ACType", 0x0040),
        AC_CAPACITY("ACCapacity", 0x0041),
        AC_REFRIGERANT_TYPE("ACRefrigerantType", 0x0042),
        AC_COMPRESSOR_TYPE("ACCompressorType", 0x0043),
        AC_ERROR_CODE("ACErrorCode", 0x0044),
        AC_LOUVER_POSITION("ACLouverPosition", 0x0045),
        AC_COIL_TEMPERATURE("ACCoilTemperature", 0x0046),
        AC_CAPACITY_FORMAT("ACCapacityFormat", 0x0047);

        /**
         * toString returns this label, so printing an attribute shows text such as
         * "LocalTemperature" rather than the constant name.
         */
        private final String label;
        /**
         * Stored unmasked; every listed number already fits in 16 bits, so the mask in
         * getAttributeID leaves it unchanged, e.g. 0x0047 stays 0x0047.
         */
        private final int id;

        Attribute(String label, int id) {
            this.label = label;
            this.id = id;
        }

        public int getID() {
            return id;
        }

        public AttributeID getAttributeID() {
            return new AttributeID(getID() & 0x0000FFFF);
        }

        /**
         * Scans all constants in parallel, but findFirst still honours declaration order, and
         * because each number appears once at most one constant can match. The int is compared as
         * given, so 0x10000 finds nothing rather than wrapping to LOCAL_TEMPERATURE.
         */
        public static Optional<Thermostat.Attribute> getAttribute(int id) {
            return Stream.of(values()).parallel().filter(attribute -> id == attribute.getID()).findFirst();
        }

        /**
         * Unwraps the raw number and delegates; a null attributeID fails with a
         * NullPointerException at getValue.
         */
        public static Optional<Thermostat.Attribute> getAttribute(AttributeID attributeID) {
            return getAttribute(attributeID.getValue());
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Command numbers repeat across the two groups: 0x00 is both SETPOINT_RAISE_LOWER and
     * GET_WEEKLY_SCHEDULE_RESPONSE, and 0x01 is both SET_WEEKLY_SCHEDULE and
     * GET_RELAY_STATUS_LOG_RESPONSE. A command is therefore told apart only by the pair of getID
     * and isReceived.
     */
    public enum Command {
        SETPOINT_RAISE_LOWER("setpointRaiseLower", (byte) 0x00, true),
        SET_WEEKLY_SCHEDULE("setWeeklySchedule", (byte) 0x01, true),
        GET_WEEKLY_SCHEDULE("getWeeklySchedule", (byte) 0x02, true),
        CLEAR_WEEKLY_SCHEDULE("clearWeeklySchedule", (byte) 0x03, true),
        GET_RELAY_STATUS_LOG("getRelayStatusLog", (byte) 0x04, true),
        GET_WEEKLY_SCHEDULE_RESPONSE("getWeeklyScheduleResp", (byte) 0x00, false),
        GET_RELAY_STATUS_LOG_RESPONSE("getRelayStatusLogResp", (byte) 0x01, false);
        private final String label;
        private final byte commandID;
        /**
         * True for the five commands listed first and false for the two response constants; this
         * flag resolves the shared numbers.
         */
        private final boolean isReceived;

        Command(String label, byte commandID, boolean isReceived) {
            this.label = label;
            this.commandID = commandID;
            this.isReceived = isReceived;
        }

        public byte getID() {
            return commandID;
        }

        public boolean isReceived() {
            return isReceived;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The byte codes skip 0x02, so getSystemMode((byte) 0x02) returns empty.
     */
    public enum SystemModeEnum {
        OFF("off", (byte) 0x00),
        AUTO("auto", (byte) 0x01),
        COOL("cool", (byte) 0x03),
        HEAT("heat", (byte) 0x04),
        EMERGENCY_HEATING("emergencyHeating", (byte) 0x05),
        PRE_COOLING("preCooling", (byte) 0x06),
        FAN_ONLY("fanOnly", (byte) 0x07),
        DRY("dry", (byte) 0x08),
        SLEEP("sleep", (byte) 0x09);

        private final String label;
        private final byte value;

        SystemModeEnum(String label, byte value) {
            this.label = label;
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        /**
         * A linear scan over the nine constants; plain byte equality works because every code lies
         * between 0x00 and 0x09 and none is negative.
         */
        public static Optional<SystemModeEnum> getSystemMode(byte value) {
            for (SystemModeEnum systemModeEnum : values()) {
                if (systemModeEnum.getValue() == value) {
                    return Optional.of(systemModeEnum);
                }
            }
            return Optional.empty();
        }

        /**
         * Matches the label case-insensitively, not the constant name: "FANONLY" finds FAN_ONLY,
         * but "FAN_ONLY" does not. A null name gives empty, because equalsIgnoreCase returns false
         * for null.
         */
        public static Optional<SystemModeEnum> getSystemMode(String name) {
            for (SystemModeEnum systemModeEnum : values()) {
                if (systemModeEnum.toString().equalsIgnoreCase(name)) {
                    return Optional.of(systemModeEnum);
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
     * Only three codes, equal to SystemModeEnum's off, cool and heat values (0x00, 0x03 and 0x04);
     * any other byte, such as 0x01, returns empty from getRunningMode.
     */
    public enum RunningMode {
        OFF("off", (byte) 0x00),
        COOL("cool", (byte) 0x03),
        HEAT("heat", (byte) 0x04);

        private final String label;
        private final byte value;

        RunningMode(String label, byte value) {
            this.label = label;
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        public static Optional<RunningMode> getRunningMode(byte value) {
            for (RunningMode runningMode : values()) {
                if (runningMode.getValue() == value) {
                    return Optional.of(runningMode);
                }
            }
            return Optional.empty();
        }

        /**
         * Uses the same label-based, case-insensitive match as SystemModeEnum, so "Heat" gives
         * HEAT and null gives empty.
         */
        public static Optional<RunningMode> getRunningMode(String name) {
            for (RunningMode runningMode : values()) {
                if (runningMode.toString().equalsIgnoreCase(name)) {
                    return Optional.of(runningMode);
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
     * Codes run from 0x00 to 0x02, so HEAT is 0x00 here while HEAT in SystemModeEnum and
     * RunningMode is 0x04; a byte must be read with the lookup of the set it came from.
     */
    public enum SetpointModeEnum {
        HEAT("heat", (byte) 0x00),
        COOL("cool", (byte) 0x01),
        BOTH("both", (byte) 0x02);

        private final String label;
        private final byte value;

        SetpointModeEnum(String label, byte value) {
            this.label = label;
            this.value = value;
        }

        public byte getValue() {
            return value;
        }

        public static Optional<SetpointModeEnum> getSetpointMode(byte value) {
            for (SetpointModeEnum mode : values()) {
                if (mode.getValue() == value) {
                    return Optional.of(mode);
                }
            }
            return Optional.empty();
        }

        /**
         * Matches against the label, so "BOTH" or "both" gives BOTH, and null or unknown text
         * gives empty.
         */
        public static Optional<SetpointModeEnum> getSetpointMode(String name) {
            for (SetpointModeEnum setpointModeEnum : values()) {
                if (setpointModeEnum.toString().equalsIgnoreCase(name)) {
                    return Optional.of(setpointModeEnum);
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
