/*
 * Converts 8- to 64-bit general data values between hex text and AnyType wrappers, picking the
 * Data class from the decoded byte count. Display prints the wrapped bytes as "0x"-prefixed hex.
 */
package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.Data16;
import com.telnoren.serial.types.Data24;
import com.telnoren.serial.types.Data32;
import com.telnoren.serial.types.Data40;
import com.telnoren.serial.types.Data48;
import com.telnoren.serial.types.Data56;
import com.telnoren.serial.types.Data64;
import com.telnoren.serial.types.Data8;

import belrarix.utilities.SerialUtil;

public class DataConverter implements ZigBeeConverter {

    @Override
    public String getHumanReadableValue(AnyType value) {
        AZigBeeType aZigBeeType = value.getValue();
        if (aZigBeeType != null) {
            return "0x" + SerialUtil.toHexString(aZigBeeType.getBytes(), false, false);
        }
        return "";
    }

    @Override
    public AnyType getZigBeeValue(String value) {
        String trimmedValue = value.replace("0x", "").replace(" ", "");
        // Decoding uses the LSB helper rather than the toByteArray call BitmapConverter makes.
        byte[] val = SerialUtil.hexStringToLSBByteArray(trimmedValue);
        // Example: "0x1234" decodes to two bytes and yields a Data16. Any count outside 1 to 8
        // returns null rather than an empty AnyType, so callers must check for null.
        switch (val.length) {
            case 1:
                return new AnyType(new Data8(val));
            case 2:
                return new AnyType(new Data16(val));
            case 3:
                return new AnyType(new Data24(val));
            case 4:
                return new AnyType(new Data32(val));
            case 5:
                return new AnyType(new Data40(val));
            case 6:
                return new AnyType(new Data48(val));
            case 7:
                return new AnyType(new Data56(val));
            case 8:
                return new AnyType(new Data64(val));
            default:
                return null;
        }
    }

}
