/*
 * Converts between Java strings and ZigBee character strings. The short CharacterString form is
 * used when the configured octet length is 1, and LongCharacterString for any other length. The
 * same length check drives both directions, so one converter reads and writes only one of the two
 * types.
 */
package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.CharacterString;
import com.telnoren.serial.types.LongCharacterString;

public class CharacterStringConverter implements ZigBeeConverter {

    /**
     * Width of the length prefix. Only the value 1 is singled out; every other value selects the
     * long form.
     */
    private int octetLength;

    public CharacterStringConverter() {
        // One octet is the default, the length prefix of a short character string.
        this(1);
    }

    public CharacterStringConverter(int octetLength) {
        this.octetLength = octetLength;
    }

    @Override
    public String getHumanReadableValue(AnyType value) {
        AZigBeeType aZigBeeType = value.getValue();
        if (aZigBeeType == null) {
            return "";
        }
        if (octetLength == 1) {
            // The cast assumes the wrapped value matches the configured form; a
            // LongCharacterString given to a one-octet converter raises ClassCastException.
            CharacterString characterString = (CharacterString) aZigBeeType;
            return characterString.getValue();
        } else {
            LongCharacterString longCharacterString = (LongCharacterString) aZigBeeType;
            return longCharacterString.getValue();
        }
    }

    @Override
    public AnyType getZigBeeValue(String value) {
        if (octetLength == 1) {
            return new AnyType(new CharacterString(value));
        } else {
            return new AnyType(new LongCharacterString(value));
        }
    }
}
