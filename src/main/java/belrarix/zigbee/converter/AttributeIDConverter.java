/*
 * Converts attribute identifiers between "0x"-prefixed hex text and an AnyType wrapping an
 * AttributeID; a wrapper holding null displays as an empty string.
 */
package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;

import belrarix.utilities.SerialUtil;

public class AttributeIDConverter implements ZigBeeConverter {

    @Override
    public String getHumanReadableValue(AnyType value) {
        AZigBeeType aZigBeeType = value.getValue();
        if (aZigBeeType != null) {
            return "0x" + SerialUtil.toHexString(aZigBeeType.getBytes(), false, true);
        }
        return "";
    }

    @Override
    public AnyType getZigBeeValue(String value) {
        // Spaces and every "0x" occurrence are stripped before decoding, so "0x 00 05" becomes
        // "0005". The resulting bytes are set on a fresh AttributeID without any size check here.
        String trimmedHexString = value.replace(" ", "").replace("0x", "");
        byte[] ba = SerialUtil.hexStringToMSBByteArray(trimmedHexString);
        AttributeID attributeID = new AttributeID();
        attributeID.setBytes(ba);
        return new AnyType(attributeID);
    }
}
