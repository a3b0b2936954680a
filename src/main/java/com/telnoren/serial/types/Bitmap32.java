/*
 * Holds a fixed 4-byte bitmap as a ZigBee type with id 27, and lets callers test, set and clear
 * single bits in place. Bit positions run from 0 to 31, and position 0 is the lowest bit of the
 * first byte.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class Bitmap32 extends AZigBeeType {
	
	public Bitmap32(){
		byte[] val = new byte[4];
		Arrays.fill(val, (byte) 0);
		setBytes(val);
	}

	public Bitmap32(byte[] v) {
		
		if (4 != v.length) {
			throw new IllegalArgumentException("Bitmap Array Must Be 4 bytes");
		}

		setBytes(v);
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] v) {
		if (4 != v.length) {
			throw new IllegalArgumentException("Bitmap Array Must Be 4 bytes");
		}

		setBytes(v);
	}
	
	public boolean isBitSet(int pos){
		// Position 13 maps to byte 1 (13 / 8) and bit 5 (13 % 8), which is mask 0x20; a position
		// past 31 indexes outside the 4-byte array.
		int idx = (int) Math.floor(pos / 8);
		int bit = pos % 8;
		return (value[idx] & (1 << bit)) == (1 << bit);
	}
	
	public void setBit(int pos){
		int idx = (int) Math.floor(pos / 8);
		int bit = pos % 8;
		value[idx] = (byte) (value[idx] | (1 << bit));
	}
	
	public void clearBit(int pos){
		int idx = (int) Math.floor(pos / 8);
		int bit = pos % 8;
		value[idx] = (byte) (value[idx] & ~(1 << bit));
	}

	@Override
	public byte getZigBeeTypeId() {
		return 27;
	}
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 32; i ++){
			sb.append(isBitSet(i)?"1":"0");
		}
		
		
		return sb.toString();
	}
	@Override
	public int getMinLength() {
		return 4;
	}

	@Override
	public int getTypeLength(byte[] ba, int offset) {
		return 4;
	}
}
