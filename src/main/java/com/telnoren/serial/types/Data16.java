/*
 * Holds two raw bytes as a ZigBee type with id 9; the constructors and setValue accept only 2-byte
 * arrays.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class Data16 extends AZigBeeType {
	
	public Data16(){
		byte[] val = new byte[2];
		Arrays.fill(val, (byte) 0);
		setBytes(val);
	}

	public Data16(byte[] v) {
		
		if (2 != v.length) {
			throw new IllegalArgumentException("Data Array Must Be 2 bytes");
		}

		setBytes(v);
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] v) {
		if (2 != v.length) {
			throw new IllegalArgumentException("Data Array Must Be 2 bytes");
		}

		setBytes(v);
	}

	@Override
	public byte getZigBeeTypeId() {
		return 9;
	}
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 2; i ++){
			// Prints the bytes in array order, two lowercase hex digits each, so {0x0A, 0xFF}
			// gives "0aff"; the mask keeps 0xFF from printing as ffffffff.
			sb.append(String.format("%02x", value[i] & 0xFF));
		}

				
		return sb.toString();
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
