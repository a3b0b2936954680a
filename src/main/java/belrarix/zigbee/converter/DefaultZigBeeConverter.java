/*
 * Fallback converter for types without dedicated handling. Values display as "0x"-prefixed hex of
 * their bytes, while parsing ignores the text and returns an empty AnyType.
 */
package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;

import belrarix.utilities.SerialUtil;

public class DefaultZigBeeConverter implements ZigBeeConverter {

	@Override
	public String getHumanReadableValue(AnyType value) {
		AZigBeeType aZigBeeType = value.getValue();
		if(aZigBeeType != null) {
			byte[] ba = aZigBeeType.getBytes();
			return "0x" + SerialUtil.toHexString(ba, false, true);
		}
		return "";
	}

	@Override
	public AnyType getZigBeeValue(String value) {
		return new AnyType();
	}

}
