/*
 * Converts 8- to 64-bit bitmap values between hex text and AnyType wrappers. Parsing picks the
 * Bitmap class from the decoded byte count, and display prints the wrapped bytes as hex after a
 * "0x" prefix.
 */
package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.Bitmap16;
import com.telnoren.serial.types.Bitmap24;
import com.telnoren.serial.types.Bitmap32;
import com.telnoren.serial.types.Bitmap40;
import com.telnoren.serial.types.Bitmap48;
import com.telnoren.serial.types.Bitmap56;
import com.telnoren.serial.types.Bitmap64;
import com.telnoren.serial.types.Bitmap8;

import belrarix.utilities.SerialUtil;

/*
8 bit bitmap
16 bit bitmap
24 bit bitmap
32 bit bitmap
40 bit bitmap
48 bit bitmap
56 bit bitmap
64 bit bitmap
 */
public class BitmapConverter implements ZigBeeConverter {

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
        // Spaces are removed first and then every "0x", so "0x0F 00" strips to "0F00" before
        // decoding.
        String trimmedHexString = value.replace(" ", "").replace("0x", "");
        byte[] ba = SerialUtil.toByteArray(trimmedHexString);
        // The byte count selects the width: "0F00" is two bytes, so it becomes a Bitmap16. Any
        // count outside 1 to 8 yields an empty AnyType rather than an exception.
        switch (ba.length) {
            case 1:
                return new AnyType(new Bitmap8(ba));
            case 2:
                return new AnyType(new Bitmap16(ba));
            case 3:
                return new AnyType(new Bitmap24(ba));
            case 4:
                return new AnyType(new Bitmap32(ba));
            case 5:
                return new AnyType(new Bitmap40(ba));
            case 6:
                return new AnyType(new Bitmap48(ba));
            case 7:
                return new AnyType(new Bitmap56(ba));
            case 8:
                return new AnyType(new Bitmap64(ba));
            default:
                return new AnyType();
        }
    }

}
