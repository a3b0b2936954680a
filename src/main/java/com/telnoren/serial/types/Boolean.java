package com.telnoren.serial.types;

/**
 * Represent the Type Boolean
 * 
 * 
 * 
 */

public class Boolean extends AZigBeeType {

	private static byte _TRUE = 0x01;
	private static byte _FALSE = 0x00;

	/**
	 * 
	 * Static instances of the Boolean object represent commonly used values
	 * 
	 */
	public static Boolean TRUE = new Boolean(true);
	/**
	 * Both shared instances expose setValue, so a change to either is seen by every holder.
	 */
	public static Boolean FALSE = new Boolean(false);

	/**
	 * Default Constructor
	 * 
	 */
	public Boolean() {
		setValue(false);
	}

	/**
	 * Boolean Short Constructor
	 * 
	 */
	private Boolean(boolean b) {
		setValue(b);
	}

	/**
	 * Get the raw value of the type
	 * 
	 * @return boolean value of the type
	 */
	public boolean getValue() {
		// Only the byte 0x01 reads as true. Any other byte, such as 0x02, reads as false, and
		// toString agrees.
		return value[0] == _TRUE;
	}

	/**
	 * Set the raw value of the type using a boolean
	 * 
	 * @param b value of the type
	 */
	public void setValue(boolean b) {
		byte[] arr = {b ? _TRUE : _FALSE};
		setBytes(arr);
	}

	@Override
	public byte getZigBeeTypeId() {
		return 0x10;
	}

	@Override
	public String toString() {
		return value[0] == _TRUE ? "true" : "false";
	}

	@Override
	public int getMinLength() {
		return 0x01;
	}

	@Override
	public int getTypeLength(byte[] ba, int offset) {
		return 0x01;
	}

}
