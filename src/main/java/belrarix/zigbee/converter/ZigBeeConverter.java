package belrarix.zigbee.converter;

import com.telnoren.serial.types.AnyType;

/**
 * This interface defines the typical ways to convert from and to a human readable value. Implementations convert from and to 
 * type specific representations from the zigbee java api to a human readable format.
 */

public interface ZigBeeConverter {

    /**
     * converts ZigBee value objects towards a human readable format. The format may depend on the use 
     * case and may not follow strict semantic rules.
     * In most cases a valid conversion to the originating ZigBee type should be possible. null can be 
     * converted to an empty String ''.
     * 
     * @param value Value as decoded from the XML definition
     * @return Parsed value as String
     */
    String getHumanReadableValue(AnyType value);

    /**
     * converts a human readable value to the ZigBee value object.
     *
     * @param value human readable value
     * @return AnyType holding the ZigBee value
     */
    AnyType getZigBeeValue(String value);
}
