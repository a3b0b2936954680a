/*
 * Holds a fixed 6-byte bitmap as a ZigBee type with id 29. The constructors and setValue reject
 * any array that is not exactly 6 bytes long, and the bit methods edit the held bytes in place.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class Bitmap48 extends AZigBeeType {
	public Bitmap48() {
		byte[] val = new byte[6];
		Arrays.fill(val, (byte) 0);
		setBytes(val);
	}

	public Bitmap48(byte[] v) {

		if (6 != v.length) {
			throw new IllegalArgumentException("Bitmap Array Must Be 6 bytes");
		}

		setBytes(v);
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] v) {
		if (6 != v.length) {
			throw new IllegalArgumentException("Bitmap Array Must Be 6 bytes");
		}

		setBytes(v);
	}

	public boolean isBitSet(int pos) {
		int idx = (int) Math.floor(pos / 8);
		int bit = pos % 8;
		return (value[idx] & (1 << bit)) == (1 << bit);
	}

	public void setBit(int pos) {
		int idx = (int) Math.floor(pos / 8);
		int bit = pos % 8;
		// Or-ing sets only the chosen bit, and the cast back to byte drops the upper bits added by
		// int promotion, so 0x80 stays 0x80.
		value[idx] = (byte) (value[idx] | (1 << bit));
	}

	public void clearBit(int pos) {
		int idx = (int) Math.floor(pos / 8);
		int bit = pos % 8;
		value[idx] = (byte) (value[idx] & ~(1 << bit));
	}

	@Override
	public byte getZigBeeTypeId() {
		return 29;
	}
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 48; i ++){
			sb.append(isBitSet(i)?"1":"0");
		}
		
		
		return sb.toString();
	}
	@Override
	public int getMinLength() {
		return 6;
	}

	@Override
	public int getTypeLength(byte[] ba, int offset) {
		// Fixed width of 6 bytes, whatever the buffer holds.
		return 6;
	}
}
