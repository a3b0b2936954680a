/*
 * Holds the string keys and type names used when JSON objects in this package are read and
 * written. The pan id and security policy serializers and deserializers look up their fields
 * through PAN_ID, EXTENDED_PAN_ID, JOIN_BY_INSTALLCODE and KEY_EXCHANGE. The string constants are
 * plain literals. Each nested enum maps its constants to wire text through a value field that
 * toString returns. A key is written and read back through the same constant, so changing a
 * literal changes both sides together, but stored JSON that uses the old text will no longer
 * match.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

public class PropertyNames {

   /**
    * Several of these type names share their text with enum entries below, such as "boolean" with
    * OnOffPropertyInfo.TYPE and "percentage" with LevelPropertyInfo.TYPE. They are separate
    * literals, so editing one leaves the other as it was.
    */
   public static final String BOOLEAN_TYPE_NAME            = "boolean";
   public static final String IEEE_ADDRESS_TYPE_NAME       = "ieeeAddress";
   public static final String INTEGER_TYPE_NAME            = "integer";
   public static final String JSON_TYPE_NAME               = "json";
   public static final String OCCUPANCY_STATUS_TYPE_NAME   = "occupancyStatus";
   public static final String OCCUPANCY_SENSOR_TYPE_NAME   = "sensor";
   public static final String PERCENTAGE_TYPE_NAME         = "percentage";
   public static final String RUNNING_MODE_ENUM_TYPE_NAME  = "runningModeEnum";
   public static final String SYSTEM_MODE_ENUM_TYPE_NAME   = "systemModeEnum";
   public static final String TEMPERATURE_CELCIUS_TYPE_NAME= "celsius";
   public static final String ZONE_STATE_TYPE_NAME         = "zoneState";
   public static final String ZONE_TYPE_NAME               = "zone";
   
   public static final String CLUSTER_TYPE_NAME            = "cluster";
   
   public static final String PROTOCOL_PROPERTY_NAME       = "ProtocolProperty";
   public static final String CLUSTERDESCRIPTORS_NAME      = "clusterDescriptors";
   public static final String CLIENTORSERVER_NAME          = "clientOrServer";
   public static final String CLUSTERID_NAME               = "clusterId";
   public static final String ATTRIBUTERECORDS_NAME        = "attributeRecords";
   public static final String ATTRIBUTEID_NAME             = "attributeId";
   public static final String PROPERTYBITMASK_NAME         = "propertyBitmask";
   public static final String TYPE_NAME                    = "type";
   public static final String BYTES_NAME                   = "bytes";
   public static final String VALUE_NAME                   = "value";
   public static final String CHANNEL                      = "channel";
   public static final String SCAN_DURATION                = "scanDuration";
   public static final String PERMIT_JOIN                  = "permitJoin";
   public static final String ZCL_SEND_STATUS              = "zclSendStatus";
   public static final String ZCL_COMMAND_ID               = "zclCommandId";
   public static final String ZCL_COMMAND_PAYLOAD          = "zclPayload";
   /**
    * The deserializers fetch these keys with JsonObject.get, which gives null for an absent key. A
    * JSON object without one of them therefore ends in a NullPointerException when getAsString or
    * getAsBoolean is called on the result.
    */
   public static final String PAN_ID = "panId";
   public static final String EXTENDED_PAN_ID = "extendedPanId";
   public static final String STATUS_NAME = "status";
   public static final String NETWORK_ID = "networkId";
   public static final String LQI = "lqi";
   public static final String RSSI = "rssi";
   public static final String NETWORK_STATUS = "networkStatus";
   public static final String JOIN_BY_INSTALLCODE = "joinByInstallCode";
   public static final String KEY_EXCHANGE = "keyExchange";
   public static final String INSTALLCODE = "installCode";
   public static final String EUI64 = "eui64";

   /**
    * Each enum in this class keeps its wire text in value and returns it from toString. For
    * example, string concatenation with LAST_HOP_LQI yields "lastHopLQI", while name() still gives
    * "LAST_HOP_LQI". Enum.valueOf accepts only the constant name, not the wire text.
    */
   public enum LatencyInfoNames {
      STATUS ("status"),
      LATENCY ("latency"),
      DIRECT_OR_INDIRECT ("directOrIndirect"),
      LAST_HOP_LQI ("lastHopLQI"),
      LAST_HOP_RSSI ("lastHopRSSI");
      
      private final String value;
      
      LatencyInfoNames(String value) {
         this.value = value;
      }
      
      @Override
      public String toString() {
         return value;
      }
   }
   
   /**
    * Used to access various components of the on off
    * property in the JSON data.
    */
   public enum OnOffPropertyInfo {
      NAME("OnOff"),
      TYPE("boolean"),
      ON_OFF_VALUE("value"),
      /**
       * ON_VALUE and OFF_VALUE hold the words "true" and "false" as strings, so comparing against
       * them takes text, not a boolean.
       */
      ON_VALUE("true"),
      OFF_VALUE("false");

      private final String value;

      OnOffPropertyInfo(String value) {
         this.value = value;
      }

      @Override
      public String toString() {
         return value;
      }
   };
   
   /**
    * Used to access various components of the zcl
    * function types in the data.
    */
   public enum DeviceFunctionInfo {
      READ("read"),
      WRITE("write"),
      ACTION("action"),
      VALUE("value"),
      NAME("name");
      
      private final String value;
      
      DeviceFunctionInfo(String value) {
         this.value = value;
      }
      
      @Override
      public String toString() {
         return value;
      }
   }
   
   public enum ThermostatFunctionInfo {
      NAME("thermostat"),
      RUNNING_MODE("runningMode"),
      SYSTEM_MODE("systemMode"),
      SETPOINT_MODE("setpoint"),
      SETPOINT_LIMIT("setpointLimit"),
      SETPOINT_MODE_PARAM("mode"),
      AMOUNT_PARAM("amount");
      
      private final String value;
      
      ThermostatFunctionInfo(String value) {
         this.value = value;
      }
      
      @Override
      public String toString() {
         return value;
      }
   }

   /**
    * Used to access various components of the level
    * property in the JSON data.
    */
   public enum LevelPropertyInfo {
      NAME("CurrentLevel"),
      TYPE("percentage"),
      PERCENTAGE_VALUE("value"),
      /**
       * TRANSITION_TIME maps to "time", so the Java name and the JSON key differ; search for the
       * text when tracing keys.
       */
      TRANSITION_TIME("time");

      private final String value;

      LevelPropertyInfo(String value) {
         this.value = value;
      }

      @Override
      public String toString() {
         return value;
      }
   };
   

   /**
    * Used to access various components of the zigbee
    * attribute property in the JSON data.
    */
   public enum ZigBeeAttributePropertyInfo {
      /**
       * "attributeId", "propertyBitmask", "clusterId" and "bytes" repeat ATTRIBUTEID_NAME,
       * PROPERTYBITMASK_NAME, CLUSTERID_NAME and BYTES_NAME. "typeId" and "clusterSide" appear
       * only here.
       */
      ATTRIBUTE_KEY("attributeId"),
      TYPE_ID_KEY("typeId"),
      PROPERTY_BITMASK("propertyBitmask"),
      CLUSTER_ID_KEY("clusterId"),
      CLUSTER_SIDE("clusterSide"),
      BYTES_KEY("bytes");
      
      private final String value;
      
      ZigBeeAttributePropertyInfo(String value) {
         this.value = value;   
      }
      
      @Override
      public String toString() {
         return value;
      }
   }
   
}
