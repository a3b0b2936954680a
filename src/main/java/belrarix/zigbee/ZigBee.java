/*
 * Collects the ZigBee constants the rest of the program shares: cluster and attribute IDs, ZDO
 * command codes, ZCL general command codes, status codes, application profiles and device types.
 * It also has helpers that assemble frame control and response option bitmaps. Enums with a
 * reverse lookup either fill a static HashMap once their constants exist or scan values()
 * linearly. A miss gives null or an empty Optional, depending on the method. FrameControlBuilder
 * sets and clears bit positions taken from FrameConstants, so those positions and the prebuilt
 * FRAME_CONTROL bytes describe the same bit layout.
 */
package belrarix.zigbee;

import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import belrarix.zigbee.zcl.ZCLDataType;
import belrarix.zigbee.zcl.cluster.DoorLock;

/**
 * ZigBeePro Spec
 */
public class ZigBee {

    /** Constants */
    public static final byte SERVER = 0x01;
    /**
     * SERVER and CLIENT give the direction flag both as a byte and as matching hex text, so each
     * pair must change together to stay consistent.
     */
    public static final String SERVER_STR = "0x01";
    public static final byte CLIENT = 0x00;
    public static final String CLIENT_STR = "0x00";

    /**
     * Inclusive bounds of the standard cluster ID range, 0 to 32767. The manufacturer-specific
     * range below starts at 0xFC00 (64512), above this one, so the two never overlap.
     */
    public static final int STANDARD_ZIGBEE_CLUSTER_ID_MIN = 0x0000;
    public static final int STANDARD_ZIGBEE_CLUSTER_ID_MAX = 0x7fff;

    /**
     * MIN_MANUFACTURER_CID and MAX_MANUFACTURER_CID below are built from these bounds.
     */
    public static final int MANUFACTURER_SPECIFIC_CLUSTER_MIN = 0xFC00;
    /**
     * 0xFFFF is 65535, the top of the 16-bit cluster ID space.
     */
    public static final int MANUFACTURER_SPECIFIC_CLUSTER_MAX = 0xFFFF;

    public static final UInt16 MMB_MANUFACTURER_CODE = new UInt16(0x109A);
    /**
     * Two 0xff bytes, the highest 16-bit node address, held as a NodeId built from raw bytes so it
     * is compared with other NodeId values rather than with an int.
     */
    public static final NodeId RESERVED_NODE_ADDRESS = new NodeId(new byte[]{(byte) 0xff, (byte) 0xff});

    /**
     * The same bounds as the int pair above, wrapped as ClusterID objects for range checks done on
     * ClusterID values.
     */
    public static final ClusterID MIN_MANUFACTURER_CID = new ClusterID(MANUFACTURER_SPECIFIC_CLUSTER_MIN);
    public static final ClusterID MAX_MANUFACTURER_CID = new ClusterID(MANUFACTURER_SPECIFIC_CLUSTER_MAX);

    /**
     * Built from DoorLock.ID, so this cluster ID follows that class rather than a literal here.
     */
    public static final ClusterID DOORLOCK_CID = new ClusterID(DoorLock.ID);
    /**
     * 0xFC57 lies inside the manufacturer-specific range 0xFC00-0xFFFF and is paired with its own
     * manufacturer code just below.
     */
    public static final ClusterID WWAHU_CID = new ClusterID(0xFC57);
    public static final UInt16 WWAHU_MANUFACTURER_CODE = new UInt16(0x1217);

    /**
     * These are bit indices, not masks: readable is bit 0, so the masks would be 0x01, 0x02 and
     * 0x04.
     */
    public static final byte READABLE_BIT = 0;
    public static final byte WRITABLE_BIT = 1;
    public static final byte REPORTABLE_BIT = 2;
    /**
     * Attribute IDs are 16-bit values, so each fits in two bytes.
     */
    public static final int ATTRIBUTE_BYTE_LENGTH = 2;

    // Local temperature
    public static final AttributeID LOCAL_TEMP = new AttributeID(0x0000);

    // Cooling setpoint
    public static final AttributeID COOLING_SP = new AttributeID(0x0011);

    // Heating setpoint
    public static final AttributeID HEATING_SP = new AttributeID(0x0012);

    // System mode
    public static final AttributeID SYS_MODE = new AttributeID(0x001C);

    /**
     * ZigBee ZDO Command List
     */
    public static class ZDOCommand {

        /**
         * Each response code is its request code with 0x8000 added. For example, IEEE Address
         * Request 0x0001 pairs with 0x8001, and LQI Table Request 0x0031 pairs with 0x8031.
         */
        public static final CommandInfo IEEE_ADDR_REQUEST = new CommandInfo(0x0001, "IEEE Address Request");
        public static final CommandInfo IEEE_ADDR_RESPONSE = new CommandInfo(0x8001, "IEEE Address Response");
        public static final CommandInfo LQI_TABLE_REQUEST = new CommandInfo(0x0031, "LQI Table Request");
        public static final CommandInfo LQI_TABLE_RESPONSE = new CommandInfo(0x8031, "LQI Table Response");
        public static final CommandInfo ACTIVE_ENDPOINTS_REQUEST = new CommandInfo(0x0005, "Active Endpoint Request");
        public static final CommandInfo ACTIVE_ENDPOINT_RESPONSE = new CommandInfo(0x8005, "Active Endpoint Response");
        public static final CommandInfo SIMPLE_DESCRIPTOR_REQUEST = new CommandInfo(0x0004, "Simple Descriptor Request");
        public static final CommandInfo SIMPLE_DESCRIPTOR_RESPONSE = new CommandInfo(0x8004, "Simple Descriptor Response");
        public static final CommandInfo LEAVE_REQUEST = new CommandInfo(0x0034, "Network Management Leave Request");
        public static final CommandInfo NODE_DESC_REQUEST = new CommandInfo(0x0002, "Node Descriptor Request");
        public static final CommandInfo NODE_DESC_RESPONSE = new CommandInfo(0x8002, "Node Descriptor Response");

    }

    /**
     * ZigBee Cluster Library General Command Frame List
     */
    public enum ZCLGeneralCommand {
        READ_ATTRIBUTES(0x00),
        READ_ATTRIBUTES_RESPONSE(0x01),
        WRITE_ATTRIBUTES(0x02),
        WRITE_ATTRIBUTES_UNDIVIDED(0x03),
        WRITE_ATTRIBUTES_RESPONSE(0x04),
        WRITE_ATTRIBUTES_NO_RESPONSE(0x05),
        CONFIGURE_REPORTING(0x06),
        CONFIGURE_REPORTING_RESPONSE(0x07),
        READ_REPORTING_CONFIGURATION(0x08),
        READ_REPORTING_CONFIGURATION_RESPONSE(0x09),
        REPORT_ATTRIBUTES(0x0A),
        DEFAULT_RESPONSE(0x0B),
        DISCOVER_ATTRIBUTES(0x0C),
        DISCOVER_ATTRIBUTES_RESPONSE(0x0D),
        READ_ATTRIBUTES_STRUCTURED(0x0E),
        WRITE_ATTRIBUTES_STRUCTURED(0x0F),
        WRITE_ATTRIBUTES_STRUCTURED_RESPONSE(0x10),
        DISCOVER_COMMANDS_RECEIVED(0x11),
        DISCOVER_COMMANDS_RECEIVED_RESPONSE(0x12),
        DISCOVER_COMMANDS_GENERATED(0x13),
        DISCOVER_COMMANDS_GENERATED_RESPONSE(0x14),
        DISCOVER_ATTRIBUTES_EXTENDED(0x15),
        DISCOVER_ATTRIBUTES_EXTENDED_RESPONSE(0x16);

        /**
         * Held as an int, but every accessor masks it with 0xFF. All values here run from 0x00 to
         * 0x16, so they read the same as byte, short, int or UInt8.
         */
        private final int commandID;
        private static Map<Integer, ZCLGeneralCommand> mapping;


        static {
            // Runs after every constant has been constructed, which enum initialization
            // guarantees. The map is keyed by the Integer form from getID(Integer.class), so
            // lookups through getZCLGeneralCommand(int) box to a matching key. It is sized to the
            // constant count, 23.
            mapping = new HashMap<>(ZCLGeneralCommand.values().length);
            for(ZCLGeneralCommand command : ZCLGeneralCommand.values()) {
                mapping.put(command.getID(Integer.class), command);
            }
        }

        ZCLGeneralCommand(int commandID) {
            this.commandID = commandID;
        }

        /**
         * Narrowing cast. Every ID is at most 0x16, so the byte is never negative.
         */
        public byte getID() {
            return (byte)(commandID & 0xFF);
        }

        /**
         * Returns the ID boxed as Byte, Short or Integer, and clazz.cast succeeds because each
         * branch autoboxes to exactly the requested wrapper. Any other class, such as Long.class,
         * throws IllegalArgumentException, and null throws NullPointerException.
         */
        public <T> T getID(Class<T> clazz) {
            Objects.requireNonNull(clazz);
            if(clazz.equals(Byte.class)) {
                return clazz.cast(getID());
            } else if(clazz.equals(Short.class)) {
                return clazz.cast((short)(commandID & 0xFF));
            } else if(clazz.equals(Integer.class)) {
                return clazz.cast((int)(commandID & 0xFF));
            } else {
                throw new IllegalArgumentException("Invalid Class " + clazz.getSimpleName());
            }
        }

        /**
         * Builds a new UInt8 on each call from the masked value as a short.
         */
        public UInt8 getCommandID() {
            return new UInt8((short)(commandID & 0xFF));
        }

        /**
         * Every other lookup overload funnels here. An unmapped value such as 0x17 yields
         * Optional.empty() rather than null.
         */
        public static Optional<ZCLGeneralCommand> getZCLGeneralCommand(int commandID) {
            return Optional.ofNullable(mapping.getOrDefault(commandID, null));
        }

        public static Optional<ZCLGeneralCommand> getZCLGeneralCommand(UInt8 commandID) {
            Objects.requireNonNull(commandID);
            // Delegates to the int overload with the UInt8's value. A null argument fails fast
            // before any lookup.
            return getZCLGeneralCommand(commandID.getValue());
        }

        public static Optional<ZCLGeneralCommand> getZCLGeneralCommand(short commandID) {
            // Masking with 0xFFFF turns a negative short into a large positive int that matches
            // nothing. For example, (short)0x000A gives 10, which is REPORT_ATTRIBUTES.
            return getZCLGeneralCommand(commandID & 0xFFFF);
        }

        public static Optional<ZCLGeneralCommand> getZCLGeneralCommand(byte commandID) {
            // Masking with 0xFF reads a raw frame byte as unsigned. (byte)0x0B gives 11, which is
            // DEFAULT_RESPONSE, while any byte above 0x7F gives 128-255, which has no entry.
            return getZCLGeneralCommand(commandID & 0xFF);
        }

    }

    /**
     * Basic Cluster ZCL Constants
     */
    @Deprecated
    public static class BasicCluster {
        // Basic Cluster ID
        public static final short ID = 0x0000;

        /* Basic Attribute ID Enumeration:
         *
         *  id - Attribute ID
         *  name - A description of the attribute
         *  type - The ZCLDataType of the attribute
         *  readonly - Whether the attribute is read-only */
        public enum AttributeEnum {
            /**
             * Each entry gives the attribute ID, display name, ZCL data type and read-only flag.
             * IDs jump from 0x0007 to 0x0010 and then to 0x4000.
             */
            ZCLVersion((short)0x0000, "ZCL Version", ZCLDataType.UINT8, true),
            ApplicationVersion((short)0x0001, "Application Version", ZCLDataType.UINT8, true),
            StackVersion((short)0x0002, "Stack Version", ZCLDataType.UINT8, true),
            HWVersion((short)0x0003, "HW Version", ZCLDataType.UINT8, true),
            ManufacturerName((short)0x0004, "Manufacturer Name", ZCLDataType.CHARACTER_STRING, true),
            ModelIdentifier((short)0x0005, "Model Identifier", ZCLDataType.CHARACTER_STRING, true),
            DateCode((short)0x0006, "Date Code", ZCLDataType.CHARACTER_STRING, true),
            PowerSource((short)0x0007, "Power Source", ZCLDataType.ENUM8, true),
            LocationDescription((short)0x0010, "Location Description", ZCLDataType.CHARACTER_STRING, false),
            PhysicalEnvironment((short)0x0011, "Physical Environment", ZCLDataType.ENUM8, false),
            DeviceEnabled((short)0x0012, "Device Enable", ZCLDataType.BOOLEAN, false),
            AlarmMask((short)0x0013, "Alarm Mask", ZCLDataType.BITMAP8, false),
            DisableLocalConfig((short)0x0014, "Disable Local Config", ZCLDataType.UINT8, false),
            SWBuildID((short)0x4000, "SW Build ID", ZCLDataType.CHARACTER_STRING, true);

            private short mId;
            private String mName;
            private ZCLDataType mType;
            private boolean mReadOnly;

            private static Map<Short, AttributeEnum> mapping;

            static
            {
                // Filled once after the constants exist. It is keyed by boxed Short, which
                // get(short) also produces, so lookups match by value.
                mapping = new HashMap<>();
                for(AttributeEnum e : AttributeEnum.values()) {
                    mapping.put(e.getId(), e);
                }
            }

            AttributeEnum(short id, String name, ZCLDataType type, boolean readOnly) {
                mId = id;
                mName = name;
                mType = type;
                mReadOnly = readOnly;
            }

            /**
             * Returns null, not an Optional, for an ID with no entry, such as 0x0008.
             */
            public static AttributeEnum get(short id) {
                return mapping.get(id);
            }

            public short getId() {
                return mId;
            }

            public String getName() {
                return mName;
            }

            public ZCLDataType getZCLDataType() {
                return mType;
            }

            public boolean isReadOnly() {
                return mReadOnly;
            }
        }
    }

    /**
     * Immutable holder with public final fields. Unlike AttributeInfo, it has no conversion to
     * AttributeID.
     */
    public static class Attribute {
        public final short ID;
        public final String NAME;
        public final ZCLDataType TYPE;
        public final boolean READ_ONLY;

        public Attribute(short id, String name, ZCLDataType type, boolean readOnly) {
            this.ID = id;
            this.NAME = name;
            this.TYPE = type;
            this.READ_ONLY = readOnly;
        }
    }

    /**
     * Holds the same four values as Attribute under capitalized field names. The ThermostatCluster
     * table is built from it.
     */
    public static class AttributeInfo {
        public final short Id;
        public final String Name;
        public final ZCLDataType Type;
        public final boolean ReadOnly;

        public AttributeInfo(short id, String name, ZCLDataType type, boolean readOnly) {
            this.Id = id;
            this.Name = name;
            this.Type = type;
            this.ReadOnly = readOnly;
        }

        /**
         * Widens the short Id into a fresh AttributeID on each call.
         */
        public AttributeID getAttributeID() {
            return new AttributeID(Id);
        }
    }

    /**
     * Pairs a ZDO command code with a display name. ZDOCommand holds the instances.
     */
    public static class CommandInfo {
        public final int id;
        public final String name;

        public CommandInfo(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Wraps the int code in a new UInt16 on every call. All codes in ZDOCommand fit in 16
         * bits, the largest being 0x8031.
         */
        public UInt16 getID() {
            return new UInt16(id);
        }
    }

    /**
     * Thermostat Cluster ZCL Constants
     */
    public static class ThermostatCluster {
        public static final short ID = 0x0201;

        /**
         * LocalTemperature, OccupiedCoolingSetpoint, OccupiedHeatingSetpoint and SystemMode carry
         * the same IDs as LOCAL_TEMP, COOLING_SP, HEATING_SP and SYS_MODE at the top of the class.
         * The two sets agree only while both are kept in step.
         */
        public static AttributeInfo LocalTemperature           = new AttributeInfo((short) 0x0000, "Local Temperature",             ZCLDataType.INT16,   true);
        public static AttributeInfo OutdoorTemperature         = new AttributeInfo((short) 0x0001, "Outdoor Temperature",           ZCLDataType.INT16,   true);
        public static AttributeInfo Occupancy                  = new AttributeInfo((short) 0x0002, "Occupancy",                     ZCLDataType.BITMAP8, true);
        public static AttributeInfo OccupiedCoolingSetpoint    = new AttributeInfo((short) 0x0011, "Occupied Cooling Setpoint",     ZCLDataType.INT16,  false);
        public static AttributeInfo OccupiedHeatingSetpoint    = new AttributeInfo((short) 0x0012, "Occupied Heating Setpoint",     ZCLDataType.INT16,  false);
        public static AttributeInfo ControlSequenceOfOperation = new AttributeInfo((short) 0x001B, "Control Sequence of Operation", ZCLDataType.ENUM8,  false);
        public static AttributeInfo SystemMode                 = new AttributeInfo((short) 0x001C, "System Mode",                   ZCLDataType.ENUM8,  false);
    }

    /**
     *  ZigBee ZCL Send Status Constants
     */
    public enum ZCLSendStatusEnum {
        /**
         * Send status codes with display names. get maps a code back to its constant.
         */
        Success((short) 0, "Success"),
        InvalidCall((short) 0x01, "Invalid Call"),
        EndpointNotfound((short) 0x08, "Endpoint Not Found"),
        ClusterNotFound((short) 0x09, "Cluster Not Found"),
        OutOfMemory((short) 0x0C, "Insufficient Memory"),
        UnknownFailure((short) 0xFF, "Unknown Failure");

        private short mStatus;
        private String mName;
        private static Map<Short, ZCLSendStatusEnum> mapping;

        static {
            // Keyed by boxed Short. UnknownFailure is stored as 255 because (short)0xFF stays
            // positive, so a status byte 0xFF sign-extended to -1 finds nothing unless it is
            // masked with 0xFF first.
            mapping = new HashMap<>();
            for (ZCLSendStatusEnum e : ZCLSendStatusEnum.values()) {
                mapping.put(e.getStatus(), e);
            }
        }

        ZCLSendStatusEnum(short status, String name) {
            mStatus = status;
            mName = name;
        }

        public short getStatus() {
            return mStatus;
        }

        public String getName() {
            return mName;
        }

        /**
         * Returns null for a code with no entry, such as 0x02.
         */
        public static ZCLSendStatusEnum get(short status) {
            return mapping.get(status);
        }
    }

    /** Standard Profile Device Type Categories (Non-Exhaustive) */
    public enum DeviceProfileGroup {
        /**
         * Each group covers an inclusive 256-wide block of device IDs, from Generic 0x0000-0x00FF
         * up to Intruder Alarm Systems 0x0400-0x04FF. The blocks do not overlap.
         */
        GENERIC("Generic", (short)0x0000, (short)0x00FF),
        LIGHTING("Lighting", (short)0x0100, (short)0x01FF),
        CLOSURES("Closures", (short)0x0200, (short)0x02FF),
        HVAC("HVAC", (short)0x0300,  (short)0x03FF),
        INTRUDER_ALARM_SYSTEMS("Intruder Alarm Systems",  (short)0x0400,  (short)0x04FF),
        ;

        private final String name;
        private final short lower;
        private final short upper;

        DeviceProfileGroup(String name, short lower, short upper) {
            this.name = name;
            this.lower = lower;
            this.upper = upper;
        }

        /**
         * Scans in declaration order with inclusive bounds. For example, 0x0301 falls in HVAC,
         * while 0x0500 or any negative short matches no range and gives Optional.empty().
         */
        public static Optional<DeviceProfileGroup> getDeviceProfileGroup(short deviceID) {
            for(DeviceProfileGroup deviceProfileGroup : values()) {
                if(deviceProfileGroup.lower <= deviceID && deviceProfileGroup.upper >= deviceID) {
                    return Optional.of(deviceProfileGroup);
                }
            }
            return Optional.empty();
        }

        @Override
        public String toString() {
            // Returns the display name, so code that needs the constant's own name must call
            // name().
            return name;
        }
    }

    /** Standard ZigBee Application Profiles */
    public enum ApplicationProfile {
        /**
         * Profile IDs are stored as int. ZIGBEE_LIGHT_LINK's 0xC05E is 49246.
         */
        INDUSTRIAL_PLANT_MONITORING(0x0101),
        HOME_AUTOMATION(0x0104),
        COMMERCIAL_BUILDING_AUTOMATION(0x0105),
        TELECOM_APPLICATIONS(0x0107),
        PERSONAL_HOME_HOSPITAL_CARE(0x0108),
        ADVANCED_METERING_INITIATIVE(0x0109),
        ZIGBEE_LIGHT_LINK(0xC05E),
        ;

        private final int profileID;

        ApplicationProfile(int profileID) {
            this.profileID = profileID;
        }

        /**
         * Compares against the int form, so a profile ID read as a signed short must be masked
         * with 0xFFFF first. For example, (short)0xC05E widens to -16290 and finds nothing. Any
         * unlisted ID gives Optional.empty().
         */
        public static Optional<ApplicationProfile> getApplicationProfile(int applicationProfileID) {
            for(ApplicationProfile applicationProfile : values()) {
                if(applicationProfile.getProfileID() == applicationProfileID) {
                    return Optional.of(applicationProfile);
                }
            }
            return Optional.empty();
        }

        public int getProfileID() {
            return profileID;
        }
    }

    /** Standard ZigBee Device IDs */
    public enum DeviceID {
        // <editor-fold defaultstate="collapsed" desc="Generic">
        On_Off_Switch((short)0x0000),
        /**
         * Device IDs are grouped so each block's high byte matches a DeviceProfileGroup range. For
         * example, the 0x01xx entries fall in Lighting.
         */
        Level_Control_Switch((short)0x0001),
        On_Off_Output((short)0x0002),
        Level_Controllable_Output((short)0x0003),
        Scene_Selector((short)0x0004),
        Configuration_Tool((short)0x0005),
        Remote_Control((short)0x0006),
        Combined_Interface((short)0x0007),
        Range_Extender((short)0x0008),
        Mains_Power_Outlet((short)0x0009),
        Door_Lock((short)0x000A),
        Door_Lock_Control((short)0x000B),
        Simple_Sensor((short)0x000C),
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="Lighting">
        On_Off_Light((short)0x0100),
        Dimmable_Light((short)0x0101),
        Color_Dimmable_Light((short)0x0102),
        On_Off_Light_Switch((short)0x0103),
        Dimmer_Switch((short)0x0104),
        Color_Dimmer_Switch((short)0x0105),
        Light_Sensor((short)0x0106),
        Occupancy_Sensor((short)0x0107),
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="Closures">
        Shade((short)0x0200),
        Shade_Controller((short)0x0201),
        Window_Covering_Device((short)0x0202),
        Window_Covering_Controller((short)0x0203),
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="HVAC">
        Heating_Cooling_Unit((short)0x0300),
        Thermostat((short)0x0301),
        Temperature_Sensor((short)0x0302),
        Pump((short)0x0303),
        Pump_Controller((short)0x0304),
        Pressure_Sensor((short)0x0305),
        Flow_Sensor((short)0x0306),
        // </editor-fold>
        // <editor-fold defaultstate="collapsed" desc="Intruder Alarm Systems">
        IAS_Control_And_Indicating_Equipment((short)0x0400),
        IAS_Ancillary_Control_Equipment((short)0x0401),
        IAS_Zone((short)0x0402),
        IAS_Warning_Device((short)0x0403),
        // </editor-fold>
        ;

        private short mDeviceID;

        DeviceID(short deviceID) {
            mDeviceID = deviceID;
        }

        /**
         * Linear scan that returns the first constant with the given ID, or null when none
         * matches, such as 0x000D.
         */
        public static DeviceID getInstance(short deviceID) {
            DeviceID[] list = DeviceID.values();
            for(int i = 0; i < list.length; ++i) {
                if(deviceID == list[i].getDeviceID()) {
                    return list[i];
                }
            }
            return null;
        }

        public short getDeviceID() {
            return mDeviceID;
        }

        /**
         * Delegates to the range lookup, so Thermostat 0x0301 maps to HVAC.
         */
        public Optional<DeviceProfileGroup> getDeviceProfileGroup() {
            return DeviceProfileGroup.getDeviceProfileGroup(getDeviceID());
        }

        @Override
        public String toString() {
            // Turns Door_Lock into "Door Lock". valueOf still needs the underscored name().
            return super.toString().replace('_', ' ');
        }
    }

    /**
     * ZDP status codes. Apart from SUCCESS, each is 0x80 or above, so as Java bytes they are
     * negative; for example, (byte)0x80 is -128.
     */
    public enum ZDPEnumerations {
        SUCCESS((byte)0x00),
        INV_REQUESTTYPE((byte)0x80),
        DEVICE_NOT_FOUND((byte)0x81),
        INVALID_EP((byte)0x82),
        NOT_ACTIVE((byte)0x83),
        NOT_SUPPORTED((byte)0x84),
        TIMEOUT((byte)0x85),
        NO_MATCH((byte)0x86),
        NO_ENTRY((byte)0x88),
        NO_DESCRIPTOR((byte)0x89),
        INSUFFICIENT_SPACE((byte)0x8A),
        NOT_PERMITTED((byte)0x8B),
        TABLE_FULL((byte)0x8C),
        NOT_AUTHORIZED((byte)0x8D),
        DEVICE_BINDING_TABLE_FULL((byte)0x8E)
        ;

        private byte value;

        ZDPEnumerations(byte value) {
            this.value = value;
        }

        /**
         * Compares bytes directly, so a status byte taken straight from a frame matches without
         * masking, while an int 0x80 must first be cast to byte. Returns null for an unlisted code
         * such as 0x87.
         */
        public static ZDPEnumerations getInstance(byte code) {
            ZDPEnumerations[] list = ZDPEnumerations.values();
            for(int i = 0; i < list.length; ++i) {
                if(code == list[i].getValue()) {
                    return list[i];
                }
            }
            return null;
        }

        public byte getValue() {
            return value;
        }

        @Override
        public String toString() {
            return super.toString().replace('_', ' ');
        }
    }

    /**
     * Several constants share a byte value: RESPONSE_OPTIONS_ZCL_RESPONSE and
     * RESPONSE_OPTIONS_ZDO_RESPONSE are both 0x04, and 0x00 and 0x01 recur. A byte therefore
     * cannot be mapped back to a single constant. The RESPONSE_OPTIONS values combine
     * ResponseOption bits; for example, 0x07 sets bits 0, 1 and 2.
     */
    public enum FrameConstants {
        RESPONSE_OPTIONS_NO_RESPONSE((byte)0x00),
        RESPONSE_OPTIONS_NO_RESPONSE_CUS_SEQ_NUM((byte)0x01),
        RESPONSE_OPTIONS_APS_RESPONSE((byte)0x02),
        RESPONSE_OPTIONS_APS_RESPONSE_CUS_SEQ_NUM((byte)0x03),
        RESPONSE_OPTIONS_ZCL_RESPONSE((byte)0x04),
        RESPONSE_OPTIONS_ZCL_RESPONSE_CUS_SEQ_NUM((byte)0x05),
        // Request both APS Ack and ZCL Response
        RESPONSE_OPTIONS_APS_AND_ZCL_RESPONSE((byte)0x06),
        RESPONSE_OPTIONS_APS_AND_ZCL_RESPONSE_CUS_SEQ_NUM((byte)0x07),
        RESPONSE_OPTIONS_ZDO_RESPONSE((byte)0x04),
        /**
         * These BIT_POS constants are bit indices, not masks. APS ack is bit 1 and ZCL response is
         * bit 2, the same positions ResponseOption uses, so the 0x06 value above is bits 1 and 2
         * together.
         */
        RESPONSE_OPTIONS_BIT_POS_APS_ACK((byte)0x01),
        RESPONSE_OPTIONS_BIT_POS_ZCL_RESPONSE((byte)0x02),
        ENCRYPTION_LEVEL_NETWORK_ONLY((byte)0x00),
        ENCRYPTION_LEVEL_NETWORK_AND_APS((byte)0x01),
        /**
         * These prebuilt frame control bytes agree with the FRAME_CONTROL_BIT_POS indices below.
         * 0x19 sets bits 0, 3 and 4 (cluster command, server to client, default response
         * disabled), 0x14 sets bits 2 and 4, and 0x10 is bit 4 alone.
         */
        FRAME_CONTROL_CLIENT_TO_SERVER_ZCL_CMD((byte)0x10),
        FRAME_CONTROL_CLIENT_TO_SERVER_CLUSTER_CMD((byte)0x11),
        FRAME_CONTROL_MFG_CLIENT_TO_SERVER_ZCL_CMD((byte)0x14),
        FRAME_CONTROL_MFG_SERVER_TO_CLIENT_ZCL_CMD((byte)0x1C),
        FRAME_CONTROL_SERVER_TO_CLIENT_ZCL_CMD((byte)0x18),
        FRAME_CONTROL_SERVER_TO_CLIENT_CLUSTER_CMD((byte)0x19),
        DEFAULT_MANUFACTURER_ID((byte)0x00),
        DEFAULT_TRANSACTION_NUM((byte)0x00),
        /**
         * Bit indices that FrameControlBuilder reads through toInt. Bit 0 is set for a
         * cluster-specific command and clear for a general ZCL command.
         */
        FRAME_CONTROL_BIT_POS_CLUSTER_COMMAND((byte)0x00),
        FRAME_CONTROL_BIT_POS_MANUFACTURER_COMMAND((byte)0x02),
        FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT((byte)0x03),
        FRAME_CONTROL_BIT_POS_DISABLE_DEFAULT_RESPONSE((byte)0x04);

        private final byte value;

        FrameConstants(byte value) {
            this.value = value;
        }

        /**
         * Returns the raw signed byte. Every value here is at most 0x1C, so it is never negative.
         */
        public byte toByte() {
            return value;
        }

        /**
         * Wraps the value in a fresh one-byte array on each call.
         */
        public Bitmap8 toBitmap8() {
            return new Bitmap8(new byte[] {value});
        }
        public UInt16 toUInt16() {
            return new UInt16(value);
        }
        public UInt8 toUInt8() {
            return new UInt8((short) value);
        }
        /**
         * Masks the value to 0-255, the form FrameControlBuilder passes as a bit index.
         */
        public int toInt() {
            return value & 0x00FF;
        }
    }

    /**
     * Fluent builder over one bitmap: each call sets or clears a single frame control bit and
     * returns this. A later call on the same bit overrides an earlier one, so
     * clusterSpecificCommand() then zclGeneralCommand() leaves bit 0 clear.
     * clusterSpecificCommand().serverToClient().disableDefaultResponse() sets bits 0, 3 and 4,
     * giving 0x19.
     */
    public static class FrameControlBuilder {

        private final Bitmap8 frameControl = new Bitmap8();

        /**
         * Clears the same bit 0 that clusterSpecificCommand sets, so the two are alternatives
         * rather than separate flags.
         */
        public FrameControlBuilder zclGeneralCommand() {
            frameControl.clearBit(FrameConstants.FRAME_CONTROL_BIT_POS_CLUSTER_COMMAND.toInt());
            return this;
        }

        public FrameControlBuilder clusterSpecificCommand() {
            frameControl.setBit(FrameConstants.FRAME_CONTROL_BIT_POS_CLUSTER_COMMAND.toInt());
            return this;
        }

        /**
         * The builder only ever sets bit 2; to leave it clear, do not call this method.
         */
        public FrameControlBuilder manufacturerSpecificCommand() {
            frameControl.setBit(FrameConstants.FRAME_CONTROL_BIT_POS_MANUFACTURER_COMMAND.toInt());
            return this;
        }

        /**
         * Clears bit 3, which serverToClient sets.
         */
        public FrameControlBuilder clientToServer() {
            frameControl.clearBit(FrameConstants.FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT.toInt());
            return this;
        }

        public FrameControlBuilder serverToClient() {
            frameControl.setBit(FrameConstants.FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT.toInt());
            return this;
        }

        /**
         * Sets bit 4; enableDefaultResponse clears the same bit.
         */
        public FrameControlBuilder disableDefaultResponse() {
            frameControl.setBit(FrameConstants.FRAME_CONTROL_BIT_POS_DISABLE_DEFAULT_RESPONSE.toInt());
            return this;
        }

        public FrameControlBuilder enableDefaultResponse() {
            frameControl.clearBit(FrameConstants.FRAME_CONTROL_BIT_POS_DISABLE_DEFAULT_RESPONSE.toInt());
            return this;
        }

        /**
         * Returns a separate Bitmap8 object loaded with the builder's current bytes rather than
         * handing out the builder's own field.
         */
        public Bitmap8 create() {
            Bitmap8 frameControlMap = new Bitmap8();
            frameControlMap.setBytes(frameControl.getBytes());
            return frameControlMap;
        }
    }

    /**
     * Bit positions within the response option bitmap. Bit 0 is the custom sequence number flag,
     * which matches every _CUS_SEQ_NUM constant in FrameConstants being odd.
     */
    public enum ResponseOption {
        CUSTOM_SEQUENCE_NUMBER_BIT_POS(0),
        APS_ACK_STATUS_MESSAGE_BIT_POS(1),
        RESPONSE_RECEIVED_BIT_POS(2);

        private final int bitPosition;

        ResponseOption(int bitPosition) {
            this.bitPosition = bitPosition;
        }

        public int getBitPosition() {
            return bitPosition;
        }

        /**
         * Sets one bit per argument; for example, getOption(APS_ACK_STATUS_MESSAGE_BIT_POS,
         * RESPONSE_RECEIVED_BIT_POS) sets bits 1 and 2. No arguments, or a null array, returns a
         * new Bitmap8 without setting any bit. A repeated option just sets its bit again, while a
         * null element inside the array throws NullPointerException.
         */
        public static Bitmap8 getOption(ResponseOption... values) {
            Bitmap8 option = new Bitmap8();
            if(values == null) {return option;}
            for(ResponseOption value : values) {
                option.setBit(value.getBitPosition());
            }
            return option;
        }
    }
}
