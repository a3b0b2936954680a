/*
 * Placeholder array converter: display falls back to the wrapper's toString, and parsing ignores
 * its input and returns an empty AnyType.
 */
package belrarix.zigbee.converter;

import com.telnoren.serial.types.AnyType;

public class ArrayConverter implements ZigBeeConverter {

	@Override
	public String getHumanReadableValue(AnyType value) {
		//TODO re-implement array...
		return value.toString();
	}

	@Override
	public AnyType getZigBeeValue(String value) {
		//TODO re-implement array...
		return new AnyType();
	}

}
