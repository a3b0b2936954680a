package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.SecurityKey;

import belrarix.utilities.SerialUtil;

/**
 * Converter to convert between security key hex string and AZigBeeType
 */

public class SecurityKeyConverter implements ZigBeeConverter {

    /**
     * return human readable string of the AZigBeeType representation
     * @param value AnyType the holds the AZigBeeType value
     * @return String representing the value 
     */
    @Override
    public String getHumanReadableValue(AnyType value) {

        // get the the AZigBeeType value
        AZigBeeType aZigBeeType = value.getValue();

        //check if value is null
        if (aZigBeeType != null) {
            //return hex string prefixed with 0x
            return "0x" + SerialUtil.toHexString(aZigBeeType.getBytes(), false, false);
        }

        // A null value yields an empty string. getZigBeeValue removes spaces; hexStringToLSBByteArray
        // removes "0x" itself.
        return "";
    }

    /**
     * convert string to the AZigBeeType representing
     * @param value String hex value
     * @return AnyType tha holds the AZigBeeType
     */
    @Override
    public AnyType getZigBeeValue(String value) {

        //convert string to little endian byte array
        byte[] ba = SerialUtil.hexStringToLSBByteArray(value.replace(" ", ""));

        // create key from bye array
        SecurityKey securityKey = new SecurityKey(ba);

        // return as any type
        return new AnyType(securityKey);
    }
}
