/*
 * Converts UInt8 and UInt16 values using a name-to-code map. When no name applies, it delegates to
 * an unsigned IntegerConverter of the same octet length. Display shows the mapped name for the
 * code, or else the delegate's text; other wrapped types are shown as formatted hex. Parsing tries
 * an exact name first, then decimal, then hex containing "0x". Several failure paths return null
 * instead of throwing.
 */
package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.utilities.SerialUtil;

public class ConcreteEnumeratedIntegerConverter implements ZigBeeConverter {

    private final Logger LOG = LoggerFactory.getLogger(ConcreteEnumeratedIntegerConverter.class);
    /**
     * Unsigned integer converter of the same octet length, used for codes and text the map does
     * not cover.
     */
    private final ZigBeeConverter delegate;
    private final Map<String, Integer> enumeratedMap;
    private final int octetLength;

    public ConcreteEnumeratedIntegerConverter(Map<String, Integer> enumeratedMap, int octetLength) {
        Objects.requireNonNull(enumeratedMap);
        this.delegate = new IntegerConverter(false, octetLength);
        this.enumeratedMap = enumeratedMap;
        this.octetLength = octetLength;
    }

    @Override
    public String getHumanReadableValue(AnyType value) {
        AZigBeeType aZigBeeType = value.getValue();
        if (aZigBeeType == null) {
            return "";
        }
        if (aZigBeeType instanceof UInt8) {
            UInt8 uInt8 = (UInt8) aZigBeeType;
            int code = uInt8.getValue();
            // orElse evaluates its argument eagerly, so the delegate's formatting runs even when a
            // name is found.
            return getEnumeratedName(code).orElse(this.delegate.getHumanReadableValue(value));
        } else if (aZigBeeType instanceof UInt16) {
            UInt16 uInt16 = (UInt16) aZigBeeType;
            int code = uInt16.getValue();
            return getEnumeratedName(code).orElse(this.delegate.getHumanReadableValue(value));
        } else {
            return SerialUtil.toFormattedHexString(aZigBeeType.getBytes(), true);
        }
    }

    private Optional<String> getEnumeratedName(Integer code) {
        // Returns the name of the first entry whose code equals the argument; with duplicate
        // codes, the result depends on the map's iteration order.
        return this.enumeratedMap.entrySet().stream().filter(entry -> entry.getValue().equals(code)).findFirst().map(Map.Entry::getKey);
    }

    @Override
    public AnyType getZigBeeValue(String value) {
        // Name lookup here is exact and case-sensitive, unlike ConcreteEnumConverter. getAnyType
        // returns an Optional, so flatMap unwraps the nested Optional.
        Optional<AnyType> anyTypeOpt = getEnumeratedValue(value).map(this::getAnyType).<AnyType>flatMap(optionalAnyType -> optionalAnyType);
        if (anyTypeOpt.isPresent()) {
            return anyTypeOpt.get();
        }
        if (!isHexString(value)) {
            try {
                // A decimal string becomes a UInt8 or UInt16 directly. The delegate's result is
                // used only for other octet lengths, but it is still computed on every call
                // because orElse is eager.
                return getAnyType(Integer.parseInt(value)).orElse(this.delegate.getZigBeeValue(value));
            } catch (NumberFormatException ex) {
                LOG.error("Unable To Handle Concrete Integer Value: {}", value, ex);
                // Text that is not a known name, a decimal number or hex returns null after
                // logging, so callers must handle a null result.
                return null;
            }
        }
        // Any string containing "0x" anywhere reaches this point, not only strings that start with
        // it.
        byte[] ba = SerialUtil.hexStringToMSBByteArray(SerialUtil.trimHexString(value));
        Optional<AnyType> anyType = getAnyType(ba);
        if (anyType.isPresent()) {
            return anyType.get();
        }
        // For hex input, octet lengths other than 1 or 2 return null.
        return null;
    }

    private Optional<AnyType> getAnyType(byte[] ba) {
        Objects.requireNonNull(ba);
        switch (this.octetLength) {
            case 1:
                UInt8 uInt8 = new UInt8();
                uInt8.setBytes(ba);
                return Optional.of(new AnyType(uInt8));
            case 2:
                UInt16 uInt16 = new UInt16();
                uInt16.setBytes(ba);
                return Optional.of(new AnyType(uInt16));
            default:
                return Optional.empty();
        }
    }

    private Optional<AnyType> getAnyType(Integer integerCode) {
        switch (this.octetLength) {
            case 1:
                // Only the low byte is kept: 300 becomes 300 & 0xFF = 44.
                UInt8 uInt8 = new UInt8((short) (integerCode.shortValue() & 0xFF));
                return Optional.of(new AnyType(uInt8));
            case 2:
                // The two-octet case does no masking; the full int goes to UInt16, which is left
                // to handle the range.
                UInt16 uInt16 = new UInt16(integerCode.intValue());
                return Optional.of(new AnyType(uInt16));
            default:
                return Optional.empty();
        }
    }

    private Optional<Integer> getEnumeratedValue(String key) {
        return this.enumeratedMap.entrySet().stream().filter(entry -> entry.getKey().equals(key)).findFirst().map(Map.Entry::getValue);
    }

    private boolean isHexString(String value) {
        return value.contains("0x");
    }
}
