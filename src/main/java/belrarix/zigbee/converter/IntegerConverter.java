package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.Int16;
import com.telnoren.serial.types.Int24;
import com.telnoren.serial.types.Int32;
import com.telnoren.serial.types.Int40;
import com.telnoren.serial.types.Int48;
import com.telnoren.serial.types.Int56;
import com.telnoren.serial.types.Int64;
import com.telnoren.serial.types.Int8;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt24;
import com.telnoren.serial.types.UInt32;
import com.telnoren.serial.types.UInt40;
import com.telnoren.serial.types.UInt48;
import com.telnoren.serial.types.UInt56;
import com.telnoren.serial.types.UInt64;
import com.telnoren.serial.types.UInt8;

import java.math.BigInteger;

import belrarix.zigbee.Type;

/**
 * Converter between signed and unsigned integers
 */

public class IntegerConverter implements ZigBeeConverter {

    /**
     * This stays false when the deprecated Type constructor is used, so that path always yields
     * unsigned types.
     */
    private boolean isSigned = false;

    private int octetLength;

    /**
     * Conversion for unsigned Integers
     *
     * @param type Type
     * @deprecated use IntegerConverter(boolean isSigned, int octetLenght)
     */
    @Deprecated
    public IntegerConverter(Type type) {
        // Only the octet length is taken from the type. Signedness is not, so a signed type
        // converted through here is still treated as unsigned.
        octetLength = type.getOctetLength();
    }

    /**
     *
     * @param isSigned Integer is signed when true
     * @param octetLength Octet Length of the integer
     */
    public IntegerConverter(boolean isSigned, int octetLength) {
        this.isSigned = isSigned;
        this.octetLength = octetLength;
    }

    /**
     * The Text represantion of the value
     * @param value
     * @return The Text representation as String
     */
    @Override
    public String getHumanReadableValue(AnyType value) {
        //get the the AZigBeeType from the AnyType
        AZigBeeType aZigBeeType = value.getValue();

        //Check if value is null
        if (aZigBeeType != null) {
            //return value as String
            return aZigBeeType.toString();
        }

        // return empty string when null
        return "";
    }

    /**
     * Converts the text value to the signed or unsigned integer type matching the configured octet length.
     *
     * @param value Value as decoded from the XML definition
     * @return containing the AnyType object
     */
    @Override
    public AnyType getZigBeeValue(String value) {
        // check if signed Integer 
        if (isSigned) {
            //select mapping on the Octet length
            switch (octetLength) {
                // Each length is parsed with a Java type wider than its octets strictly need. For
                // example, one octet goes through short, so 255 and -128 both parse. Non-numeric
                // or oversized text throws NumberFormatException.
                case 1:
                    return new AnyType(new Int8(Short.parseShort(value)));

                case 2:
                    return new AnyType(new Int16(Integer.parseInt(value)));

                case 3:
                    return new AnyType(new Int24(Integer.parseInt(value)));

                case 4:
                    return new AnyType(new Int32(Long.parseLong(value)));

                case 5:
                    return new AnyType(new Int40(Long.parseLong(value)));

                case 6:
                    return new AnyType(new Int48(Long.parseLong(value)));

                case 7:
                    return new AnyType(new Int56(Long.parseLong(value)));

                // octet Length 8 and larger
                default:
                    // Signed lengths of 8, and any length outside 1 to 7 (including 0 or
                    // negatives), map to Int64.
                    return new AnyType(new Int64(new BigInteger(value)));
            }
        } else {
            //select mapping for un signed integers on the Octet length
            switch (octetLength) {
                case 1:
                    return new AnyType(new UInt8(Short.parseShort(value)));

                case 2:
                    return new AnyType(new UInt16(Integer.parseInt(value)));

                case 3:
                    return new AnyType(new UInt24(Integer.parseInt(value)));

                case 4:
                    // Four unsigned octets reach 4294967295, which is beyond int, so long is used.
                    return new AnyType(new UInt32(Long.parseLong(value)));

                case 5:
                    return new AnyType(new UInt40(Long.parseLong(value)));

                case 6:
                    return new AnyType(new UInt48(Long.parseLong(value)));

                case 7:
                    return new AnyType(new UInt56(Long.parseLong(value)));

                // The unsigned switch has no default. A length outside 1 to 8 falls through to the
                // null return below instead of throwing.
                case 8:
                    return new AnyType(new UInt64(new BigInteger(value)));
            }
        }

        //If we reach hear the value could not be converted
        return null;
    }
}
