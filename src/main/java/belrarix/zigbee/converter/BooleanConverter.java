/*
 * Maps a ZigBee Boolean to the text "true" or "false" and back, matching input case-insensitively
 * and rejecting anything else.
 */
package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;

public class BooleanConverter implements ZigBeeConverter
{

  private static final String TRUE = "true";
  private static final String FALSE = "false";

  @Override
  public String getHumanReadableValue(AnyType value)
  {
    AZigBeeType aZigBeeType = value.getValue();
    if(aZigBeeType == null)
    {
      return "";
    }
    // The cast assumes the wrapped value is a Boolean; any other wrapped type raises
    // ClassCastException.
    com.telnoren.serial.types.Boolean bool = (com.telnoren.serial.types.Boolean) aZigBeeType;
    return bool.getValue() ? TRUE : FALSE;
  }

  @Override
  public AnyType getZigBeeValue(String value)
  {
    com.telnoren.serial.types.Boolean bool = new com.telnoren.serial.types.Boolean();
    if(value.equalsIgnoreCase(TRUE))
    {
      bool.setValue(true);
    }
    else if(value.equalsIgnoreCase(FALSE))
    {
      bool.setValue(false);
    }
    else
    {
      // Text such as "yes" or "1" is not accepted, so callers must be ready for this exception.
      throw new IllegalArgumentException("Unknown Value " + value + " for boolean type");
    }
    return new AnyType(bool);
  }

}
