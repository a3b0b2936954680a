package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.IEEEAddress;

import belrarix.utilities.SerialUtil;

/**
 * Converter between XML text represantation and AZigBeeType of IEEEAddress
 */

public class IEEEAddressConverter implements ZigBeeConverter {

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

            //return hex string with leading 0x
            return "0x" + SerialUtil.toHexString(aZigBeeType.getBytes(), false, true);
        }

        // A null value yields an empty string rather than a bare "0x". The reverse direction
        // removes spaces and every "0x" and builds the bytes in MSB order. OctetStringConverter
        // and SecurityKeyConverter build theirs in LSB order instead.
        return "";
    }

    /**
     * convert string to the AZigBeeType represinting
     * @param value String hex value
     * @return AnyType tha holds the IEEEAddress
     */
    @Override
    public AnyType getZigBeeValue(String value) {
        // remove spaces and 0x
        String trimmedHexString = value.replace(" ", "").replace("0x", "");

        //create IEEE address
        IEEEAddress ieeeAddress = new IEEEAddress();

        //convert to MSB byte array
        byte[] ba = SerialUtil.hexStringToMSBByteArray(trimmedHexString);

        //set value
        ieeeAddress.setValue(ba);

        //add to any type
        return new AnyType(ieeeAddress);
    }
}
