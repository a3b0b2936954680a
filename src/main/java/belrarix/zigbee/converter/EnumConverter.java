/*
 * Converts Enum8 or Enum16 values to "0x" hex text and parses hex text back, with the width fixed
 * by the octet length given at construction.
 */
package belrarix.zigbee.converter;

import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.Enum16;
import com.telnoren.serial.types.Enum8;

import belrarix.utilities.SerialUtil;

public class EnumConverter implements ZigBeeConverter {

	private int octetLength;

	public EnumConverter() {
		this(1);
	}

	public EnumConverter(int octetLength){
		this.octetLength = octetLength;
	}

	@Override
	public String getHumanReadableValue(AnyType value) {
		AZigBeeType aZigBeeType = value.getValue();
		if(aZigBeeType != null) {
			return "0x" + SerialUtil.toHexString(aZigBeeType.getBytes(), false, true);
		}
		return "";
	}

	@Override
	public AnyType getZigBeeValue(String value) {
		String trimmedHexString = value.replace(" ", "").replace("0x", "");
		// Input is always read as base 16 even without the "0x" prefix, so "10" means 16. Text
		// that is not hex throws NumberFormatException.
		Integer val = Integer.valueOf(trimmedHexString, 16);
		switch (octetLength) {
			case 1:
				// High bits are dropped: "1FF" parses to 511, and 511 & 0xFF = 255 for Enum8.
				Enum8 enum8 = new Enum8((byte) (val & 0xFF));
				return new AnyType(enum8);
			case 2:
				Enum16 enum16 = new Enum16((short) (val & 0xFFFF));
				return new AnyType(enum16);
		}
		// Octet lengths other than 1 or 2 return null.
		return null;
	}


}
