/*
 * Converts Enum8 and Enum16 values to and from names taken from a caller-supplied name-to-code
 * map. Display looks up the unsigned code in the map. It returns the library's invalid-value label
 * when the code equals the invalid marker, and hex text when no name matches. Parsing accepts "0x"
 * hex, decimal digits or a name. The octet length set at construction decides whether an Enum8 or
 * Enum16 is built; other lengths produce an empty AnyType.
 */
package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.Enum16;
import com.telnoren.serial.types.Enum8;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.utilities.SerialUtil;

public class ConcreteEnumConverter implements ZigBeeConverter {
    private final Logger log = LoggerFactory.getLogger(ConcreteEnumConverter.class);
    /**
     * Map from names to codes. Lookups scan every entry in turn, so when codes are duplicated,
     * display uses the first entry in the map's iteration order.
     */
    private final Map<String, Integer> enumerationMap;
    /**
     * 1 selects Enum8 and 2 selects Enum16. Any other value makes the builders return an empty
     * AnyType and the hex fallback return an empty string.
     */
    private final int octetLength;

    public ConcreteEnumConverter(Map<String, Integer> enumerationMap, int octetLength) {
        this.enumerationMap = enumerationMap;
        this.octetLength = octetLength;
    }

    @Override
    public String getHumanReadableValue(AnyType value) {
        AZigBeeType aZigBeeType = value.getValue();
        if (aZigBeeType != null) {
            if (aZigBeeType instanceof Enum8) {
                Enum8 enum8 = (Enum8) aZigBeeType;
                // Masking makes the code unsigned, so a byte of -1 becomes 255 and can match a map
                // entry of 255.
                Integer code = enum8.getCode() & 0xFF;
                // The invalid marker is tested before the map lookup, so it takes precedence over
                // any map entry that shares its code.
                if (Enum8.ConcreteEnum8.MMB_INVALID_VALUE.getCode() == enum8.getCode()) {
                    return Enum8.ConcreteEnum8.MMB_INVALID_VALUE.getLabel();
                }
                return getEnumValue(code);
            } else if (aZigBeeType instanceof Enum16) {
                Enum16 enum16 = (Enum16) aZigBeeType;
                Integer code = enum16.getCode() & 0xFFFF;
                if (Enum16.ConcreteEnum16.MMB_INVALID_VALUE.getCode() == enum16.getCode()) {
                    return Enum16.ConcreteEnum16.MMB_INVALID_VALUE.getLabel();
                }
                return getEnumValue(code);
            }
        }
        // A null wrapped value and any wrapped type other than Enum8 or Enum16 both display as an
        // empty string.
        return "";
    }

    private String getEnumValue(Integer code) {
        Iterator<Map.Entry<String, Integer>> iter = enumerationMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Integer> entry = iter.next();
            String typeName = entry.getKey();
            Integer enumCode = entry.getValue();
            if (code.equals(enumCode)) {
                return typeName;
            }
        }
        // No matching name found, fall back to the hex value
        switch (octetLength) {
            case 1:
                // Example: code 10 with no map entry prints "0x0A". A code of 200 casts to a
                // negative byte but still prints "0xC8", because %X formats a Byte using its
                // unsigned bits.
                return String.format("0x%02X", (byte) (code & 0xFF));
            case 2:
                // Two-octet codes go through Enum16, so the hex digits come from its byte encoding
                // and the toHexString call the other converters use.
                Enum16 enum16 = new Enum16((short) (code & 0xFFFF));
                return "0x" + SerialUtil.toHexString(enum16.getBytes(), false, true);
            default:
                return "";
        }
    }

    @Override
    public AnyType getZigBeeValue(String value) {
        boolean isHexString = false;
        // Only the first two characters are checked for "0x", so "0x0A" counts as hex but "A0x"
        // does not. Strings shorter than two characters are never treated as hex.
        if (value.length() >= 2) {
            isHexString = value.substring(0, 2).contains("0x");
        }
        if (isHexString) {
            String hexString = value.replace(" ", "").replace("0x", "");
            // Hex input is decoded with the LSB helper and stored as-is, without being matched
            // against the map.
            byte[] ba = SerialUtil.hexStringToLSBByteArray(hexString);
            return getZigBeeValue(ba);
        } else {
            try {
                // Decimal digits are used as the code even when no map entry has that code, so "3"
                // becomes Enum8 3 for length 1.
                int code = Integer.parseInt(value);
                return getZigBeeValue(Integer.valueOf(code));
            } catch (NumberFormatException ex) {
                // A parse failure is the normal case for names, so it is logged only at trace
                // level before the name lookup.
                log.trace("Attempting to parse '{}'", value, ex);
                return getZigBeeValueFromString(value);
            }
        }
    }

    /**
     * The bytes are set on an empty Enum8 or Enum16 without checking that their count matches the
     * octet length.
     */
    private AnyType getZigBeeValue(byte[] ba) {
        switch (octetLength) {
            case 1:
                Enum8 enum8 = new Enum8();
                enum8.setBytes(ba);
                return new AnyType(enum8);
            case 2:
                Enum16 enum16 = new Enum16();
                enum16.setBytes(ba);
                return new AnyType(enum16);
            default:
                log.warn("Unable to handle concrete enum of length: " + octetLength);
                return new AnyType();

        }
    }

    private AnyType getZigBeeValueFromString(String value) {
        // The invalid label is checked before the map and only for the matching width, so a
        // two-octet converter never produces an Enum8 marker.
        if (value.equalsIgnoreCase(Enum8.ConcreteEnum8.MMB_INVALID_VALUE.getLabel()) && octetLength == 1) {
            return new AnyType(new Enum8(Enum8.ConcreteEnum8.MMB_INVALID_VALUE.getCode()));
        }
        if (value.equalsIgnoreCase(Enum16.ConcreteEnum16.MMB_INVALID_VALUE.getLabel()) && octetLength == 2) {
            return new AnyType(new Enum16(Enum16.ConcreteEnum16.MMB_INVALID_VALUE.getCode()));
        }
        Iterator<Map.Entry<String, Integer>> iter = enumerationMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Integer> entry = iter.next();
            String name = entry.getKey();
            Integer code = entry.getValue();
            // Names match case-insensitively, and the first match in iteration order is used.
            if (name.equalsIgnoreCase(value)) {
                return getZigBeeValue(code);
            }
        }
        // An unknown name throws here, whereas an unsupported octet length returns an empty
        // AnyType.
        throw new IllegalArgumentException("Unable To Handle Concrete Enum Value: " + value);
    }

    private AnyType getZigBeeValue(Integer code) {
        switch (octetLength) {
            case 1:
                // Only the low bits are kept: code 300 with length 1 becomes 300 & 0xFF = 44.
                return new AnyType(new Enum8((byte) (code & 0xFF)));
            case 2:
                return new AnyType(new Enum16((short) (code & 0xFFFF)));
            default:
                log.warn("Unable to handle concrete enum of length: " + octetLength + " code: " + code);
                return new AnyType();
        }
    }
}
