/*
 * Chooses a ZigBeeConverter for a ZCL data type. createConverter maps each type family to a
 * converter class and passes the type's size to converters that need a width. It returns the
 * default hex converter for null, unlisted and unimplemented types. The enumerated overloads build
 * name-mapping converters: integer-backed ones for UINT8 and UINT16, enum-backed ones otherwise.
 */
package belrarix.zigbee.converter;

import java.util.Map;

import belrarix.zigbee.zcl.ZCLDataType;

public final class ConverterFactory
{

  /**
   * UINT8 and UINT16 need the integer-backed converter because their values are UInt8 or UInt16,
   * which ConcreteEnumConverter would display as an empty string.
   */
  public static ZigBeeConverter createEnumeratedConverter(Map<String, Integer> enumerationMap, int octetLength, ZCLDataType dataType)
  {
    switch(dataType)
    {
      case UINT8:
      case UINT16:
        return new ConcreteEnumeratedIntegerConverter(enumerationMap, octetLength);
        default:
          return new ConcreteEnumConverter(enumerationMap, octetLength);
    }
  }

  /**
   * With no data type given, the enum-backed converter is always chosen, the same as passing any
   * type other than UINT8 or UINT16 to the other overload.
   */
  public static ZigBeeConverter createEnumeratedConverter(Map<String, Integer> enumerationMap, int octetLength)
  {
    return new ConcreteEnumConverter(enumerationMap, octetLength);
  }

  public static ZigBeeConverter createConverter(ZCLDataType zclDataType)
  {
    // Null is handled before the switch, because switching on a null enum throws
    // NullPointerException.
    if(zclDataType == null)
    {
      return new DefaultZigBeeConverter();
    }
    switch(zclDataType)
    {
      case ATTRIBUTE_ID:
        return new AttributeIDConverter();
      case ZIGBEEARRAY:
        return new ArrayConverter();
      case BAG:
        return new DefaultZigBeeConverter();
      case BACNET_OID:
        // BACNET_OID is treated as an unsigned integer of the type's size.
        return new IntegerConverter(false, zclDataType.getDataTypeSize());
      case BITMAP8:
      case BITMAP16:
      case BITMAP24:
      case BITMAP32:
      case BITMAP40:
      case BITMAP48:
      case BITMAP56:
      case BITMAP64:
        return new BitmapConverter();
      case BOOLEAN:
        return new BooleanConverter();
      case CHARACTER_STRING:
        // The no-argument constructor gives the one-octet-prefix form. LONG_CHARACTER_STRING below
        // passes the type size instead, so it gets the long form only if that size is not 1.
        return new CharacterStringConverter();
      case CLUSTER_ID:
        return new ClusterIDConverter();
      case DATA8:
      case DATA16:
      case DATA24:
      case DATA32:
      case DATA40:
      case DATA48:
      case DATA56:
      case DATA64:
      case NULL:
        // NULL shares DataConverter with the fixed-width data types.
        return new DataConverter();
      case DATE:
        return new DefaultZigBeeConverter();
      case ENUM8:
      case ENUM16:
        // The type size fixes whether parsing produces an Enum8 or an Enum16.
        return new EnumConverter(zclDataType.getDataTypeSize());
      case FLOAT16:
      case FLOAT32:
      case FLOAT64:
        //TODO Implement Float Converter
        return new DefaultZigBeeConverter();
      case IEEE_ADDRESS:
        return new IEEEAddressConverter();
      case INT8:
      case INT16:
      case INT24:
      case INT32:
      case INT40:
      case INT48:
      case INT56:
      case INT64:
        // Signed integer types pass true; the unsigned UINT family below passes false.
        return new IntegerConverter(true, zclDataType.getDataTypeSize());
      case LONG_CHARACTER_STRING:
        return new CharacterStringConverter(zclDataType.getDataTypeSize());
      case LONG_OCTET_STRING:
        return new OctetStringConverter(zclDataType.getDataTypeSize());
      case OCTET_STRING:
        return new OctetStringConverter(zclDataType.getDataTypeSize());
      case SECURITY_KEY:
        return new SecurityKeyConverter();
      case SET:
        return new DefaultZigBeeConverter();
      case STRUCT:
        //TODO Implement Struct Converter
        return new DefaultZigBeeConverter();
      case TIMEOFDAY:
        return new DefaultZigBeeConverter();
      case UINT8:
      case UINT16:
      case UINT24:
      case UINT32:
      case UINT40:
      case UINT48:
      case UINT56:
      case UINT64:
        return new IntegerConverter(false, zclDataType.getDataTypeSize());
      case UTC_TIME:
        return new UTCTimeConverter();
      default:
        return new DefaultZigBeeConverter();
    }
  }
}
