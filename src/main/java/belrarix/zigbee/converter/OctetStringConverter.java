package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.LongOctetString;
import com.telnoren.serial.types.OctetString;

import belrarix.utilities.SerialUtil;

/**
 * Converter between XML text represantation and AZigBeeType OctetString/LongOctetString
 */

public class OctetStringConverter implements ZigBeeConverter {

    /**
     * The default of 1 makes the deprecated no-argument constructor produce plain OctetString
     * values. On input, spaces and every "0x" are removed and bytes are built in LSB order, the
     * reverse of the MSB order used for IEEE addresses.
     */
    private int octetLength = 1;

    /**
     * @deprecated use OctetStringConverter(int octetLength)
     */
    @Deprecated
    public OctetStringConverter() {

    }

    /**
     *
     * @param octetLength Octet length of the octet string
     */
    public OctetStringConverter(int octetLength) {
        // Only exactly 1 selects OctetString. Any other value, including 0 or 2, selects
        // LongOctetString.
        this.octetLength = octetLength;
    }

    /**
     * return human readable string of the AZigBeeType representation
     * @param value AnyType the holds the AZigBeeType value
     * @return String representing the value 
     */
    @Override
    public String getHumanReadableValue(AnyType value) {
        //get the the AZigBeeType from the AnyType
        AZigBeeType aZigBeeType = value.getValue();

        //check if OctetString
        if (aZigBeeType instanceof OctetString) {
            //cast to OctetString
            OctetString os = (OctetString) aZigBeeType;

            //return Hex string 
            return "0x" + SerialUtil.toHexString(os.getValue(), false, false);

            //check if LongOctetString
        } else if (aZigBeeType instanceof LongOctetString) {
            //cast to LongOctetString
            LongOctetString os = (LongOctetString) aZigBeeType;
            // return Hex String 
            return "0x" + SerialUtil.toHexString(os.getValue(), false, false);
        }

        //return empty string on non supported types
        return "";
    }

    /**
     * convert string to the AZigBeeType representing
     * @param value String hex value
     * @return AnyType tha holds the OctetString/LongOctetString
     */
    @Override
    public AnyType getZigBeeValue(String value) {

        //remove spaces and 0x
        String trimmHexString = value.replace(" ", "").replace("0x", "");
        //convert to LSB byte array
        byte[] ba = SerialUtil.hexStringToLSBByteArray(trimmHexString);

        //check if use use normal OCTET string
        if (octetLength == 1) {
            //create OctetString
            OctetString os = new OctetString();
            //set bytes as value
            os.setValue(ba);
            // return as any type
            return new AnyType(os);

            //else Longoctet string
        } else {
            //create Longoctetstring
            LongOctetString os = new LongOctetString();
            //set bytes as value
            os.setValue(ba);
            // return as any type
            return new AnyType(os);
        }
    }
}
