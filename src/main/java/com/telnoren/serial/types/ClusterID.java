package com.telnoren.serial.types;

/**
 * Represent the Type ClusterID
 * 
 * 
 * 
 */
public class ClusterID extends AZigBeeType {

	/**
	 * Value Constants
	 * 
	 */
	public static final int MIN_VALUE = 0x0000;
	public static final int MAX_VALUE = 0xFFFE;
	public static final int INVALID_VALUE = 0xFFFF;

	/**
	 * Default Constructor
	 * 
	 */
	public ClusterID() {
		setBytes(serialize(INVALID_VALUE));
	}

	/**
	 * Short Constructor
	 * 
	 */
	public ClusterID(int v) {
		checkValue(v);
		byte[] val = serialize(v);
		setBytes(val);
	}

	private byte[] serialize(int v) {

		byte[] ba = new byte[2];

		// Little-endian: the low byte goes first, so 0x0102 is stored as {0x02, 0x01}.
		for (int i = 0; i < 2; i++) {
			ba[i] = (byte) ((v >> 8 * i) & 0xFF);
		}
		return ba;
	}

	private int deserialize(byte[] v) {
		int val = 0;
		if (2 != v.length)
			throw new IllegalArgumentException("Byte Array must be 2 bytes");
		for (int i = 0; i < 2; i++) {
			// Masking keeps each byte unsigned, so {0xFF, 0xFF} gives 65535 rather than a negative
			// value.
			val += (v[i] & 0xFF) << 8 * i;
		}
		return val;
	}

	/**
	 * Get the raw value of the type
	 * 
	 * @return value of the type
	 */
	public int getValue() {
		return deserialize(value);
	}

	/**
	 * Set the raw value of the type
	 * 
	 * @param v value of the type
	 * @throws IllegalArgumentException if the value of the type is outside of bounds
	 */
	public void setValue(int v) {
		checkValue(v);
		byte[] ba = serialize(v);
		setBytes(ba);
	}

	private void checkValue(int v) {
		// With INVALID_VALUE let through, every value from 0x0000 to 0xFFFF passes. Negative
		// values and anything above 0xFFFF throw.
		if ((v < MIN_VALUE) && (v != INVALID_VALUE)) {
			throw new IllegalArgumentException("Value " + v
					+ " is less than the Minimum Value");
		}
		if ((v > MAX_VALUE) && (v != INVALID_VALUE)) {
			throw new IllegalArgumentException("Value " + v
					+ " is greater than the Maximum Value");
		}
	}

	@Override
	public byte getZigBeeTypeId() {
		return (byte) 0xE8;
	}

	@Override
	public String toString() {
		String str = Long.toHexString(deserialize(value));
		// Pads to four hex digits, so 6 prints as "0006".
		while (str.length() < 4) {
			str = "0" + str;
		}

		return str;
	}

	@Override
	public int getMinLength() {
		return 2;
	}


	@Override
	public int getTypeLength(byte[] ba, int offset) {
		return 2;
	}

}
