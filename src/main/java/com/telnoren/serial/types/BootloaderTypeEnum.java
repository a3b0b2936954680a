package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

/**
 * Top-level class representing Bootloader Type Enum
 * 
 * 
 * 
 */
public class BootloaderTypeEnum extends AZigBeeType {

	/**
	 * Enum values and labels contained in Bootloader Type Enum
	 * 
	 * 
	 * 
	 */
	public enum ConcreteBootloaderTypeEnum {
		STANDALONE_BOOTLOADER((byte) 0x00, "Standalone Bootloader"),
		APPLICATION_BOOTLOADER((byte) 0x01, "Application Bootloader"),
		MMB_INVALID_VALUE((byte) 0xFF, "MMB Invalid Value");

		private byte code;
		private String label;

		private static Map<Byte, ConcreteBootloaderTypeEnum> mapping = new HashMap<>();

		ConcreteBootloaderTypeEnum(byte code, String label) {
			this.label = label;
			this.code = code;
		}

		/**
		 * Return the instance of the type corresponding to the value
		 * 
		 * @param v value to lookup
		 * 
		 */
		public static ConcreteBootloaderTypeEnum get(byte v) {
			// Returns null for a code that has no constant, such as 0x05.
			return mapping.get(v);
		}

		public byte getCode() {
			return this.code;
		}

		public String getLabel() {
			return this.label;
		}

		static {
			// Fills the lookup once the constants and the mapping field exist. The enum
			// constructor cannot register itself, because mapping is still null while the
			// constants are being built.
			for (ConcreteBootloaderTypeEnum e : values()) {
				mapping.put(e.getCode(), e);
			}
		}
	}

	/**
	 * Default Constructor
	 * 
	 */
	public BootloaderTypeEnum() {
		setCode(ConcreteBootloaderTypeEnum.MMB_INVALID_VALUE.getCode());
	}

	/**
	 * Short Constructor - set the value of the enum
	 * 
	 */
	public BootloaderTypeEnum(byte code) {
		setCode(code);
	}

	private byte[] serialize(byte v) {
		byte[] ba = new byte[1];

		for (int i = 0; i < 1; i++) {
			ba[i] = (byte) ((v >> 8 * i) & 0xFF);
		}
		return ba;
	}

	private byte deserialize(byte[] v) {
		byte val = 0;
		if (1 != v.length)
			throw new IllegalArgumentException("Byte Array must be 1 bytes");
		for (int i = 0; i < 1; i++) {
			// The compound add narrows back to byte, so a stored 0xFF comes back as -1. That
			// equals the (byte) 0xFF code of MMB_INVALID_VALUE.
			val += (v[i] & 0xFF) << 8 * i;
		}
		return val;
	}

	/**
	 * Get the raw value of the type
	 * 
	 * @return value of the type
	 */
	public byte getValue() {
		return deserialize(value);
	}

	/**
	 * Set the raw value of the type
	 * 
	 * @param v value of the type
	 */
	public void setValue(byte v) {
		// Any byte is accepted, even one with no constant; getLabel then reports an unknown value.
		byte[] ba = serialize(v);
		setBytes(ba);
	}

	/**
	 * Return the enum constant matching a code
	 * 
	 * @param v
	 *            code of the enum value
	 * 
	 * @return enum constant, or null if the code is unknown
	 */
	public static ConcreteBootloaderTypeEnum getConcreteBootloaderTypeEnum(
			byte v) {

		return ConcreteBootloaderTypeEnum.get(v);
	}

	public byte getCode() {
		return deserialize(value);
	}

	private void setCode(byte v) {
		byte[] ba = serialize(v);
		setBytes(ba);
	}

	public String getLabel() {
		String s;
		ConcreteBootloaderTypeEnum e = ConcreteBootloaderTypeEnum.get(getCode());
		if (null == e) {
			s = "Unknown Value ";
		} else {
			s = e.getLabel();
		}

		return s;
	}

	@Override
	public byte getZigBeeTypeId() {
		return 0x30;
	}

	@Override
	public String toString() {
		String s;
		ConcreteBootloaderTypeEnum e = ConcreteBootloaderTypeEnum.get(getCode());
		if (null == e) {
			s = "Unknown Value " + getCode();
		} else {
			// The code prints as a signed byte, for example "MMB Invalid Value -1".
			s = e.getLabel() + " " + getCode();
		}

		return s;
	}

	@Override
	public int getMinLength() {
		return 1;
	}

	@Override
	public int getTypeLength(byte[] ba, int offset) {
		return 1;
	}
}
