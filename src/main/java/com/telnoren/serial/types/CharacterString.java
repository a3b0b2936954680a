package com.telnoren.serial.types;

import java.util.Arrays;

/**
 * Character String Type Representation.
 */
public class CharacterString extends AZigBeeType {
	/**
	 * Default Constructor
	 * 
	 */
	public CharacterString() {
		setValue("");
	}

	/**
	 * Data Packet Constructor
	 * 
	 * @param v packet array, length byte first
	 * @throws IllegalArgumentException if v is null, empty, or does not have the length specified in the first byte
	 */
	public CharacterString(byte[] v) {
		if (null == v) {
			throw new IllegalArgumentException("Byte array must not be null");
		}
		int len = 0;
		if (1 > v.length) {
			throw new IllegalArgumentException(
					"CharacterString Must Be At Least 1 bytes");
		}
		len = v[0] & 0xFF;
		
		// A length byte L requires L + 1 bytes in all, for example {3, 'a', 'b', 'c'}. L = 255 is
		// exempt here and checked next.
		if ((len + 1 != v.length) && 255 != len) {
			throw new IllegalArgumentException("Character String Must Be "
					+ (len + 1) + " bytes");
		}
		
		// A length of 255 marks an invalid string and must stand alone as the single byte {0xFF}.
		if(255 == len && 1 != v.length){
			throw new IllegalArgumentException("Invalid Character String Must Be " + 1 + " bytes");
		}

		setBytes(v);
	}

	/**
	 * Short String constructor
	 * 
	 * @param s java String to hold
	 * @throws IllegalArgumentException if s is null or too long
	 */
	public CharacterString(String s) {
		setValue(s);
	}

	public String getValue() {
		byte[] len = Arrays.copyOf(value, 1);
		byte[] invalidLen = new byte[1];
		Arrays.fill(invalidLen, (byte) 0xFF);
		// An invalid-string length byte yields null, so toString can return null too.
		if(Arrays.equals(len, invalidLen)) {
			return null;
		}
		byte[] ba = Arrays.copyOfRange(value, 1, value.length);
		return new String(ba);
	}

	public void setValue(String v) {
		if (null == v) {
			throw new IllegalArgumentException("String value must not be null");
		}

		// The string is encoded with the platform default charset. The 254 limit counts bytes, so
		// fewer multi-byte characters fit.
		byte[] str = v.getBytes();
		// a length byte of 0xFF marks an invalid string, so at most 254 bytes fit
		if(254 < str.length) {
			throw new IllegalArgumentException(
					"CharacterString may contain a maximum of 254 characters");
		}
		byte[] ba = new byte[str.length + 1];
		ba[0] = (byte) (str.length & 0xFF);

		for (int i = 0; i < str.length; i++) {
			ba[1 + i] = str[i];
		}
		setBytes(ba);
	}

	@Override
	public byte getZigBeeTypeId() {
		return 0x42;
	}

	@Override
	public String toString() {
		return getValue();
	}

	@Override
	public int getMinLength() {
		return 1;
	}

	@Override
	public int getTypeLength(byte[] ba, int offset) {
		int len = ba[offset] & 0xFF;
		return 255 == len ? 1 : len + 1;
	}
}
