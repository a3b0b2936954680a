/*
 * Holds a 16-byte board name token. The default fills every byte with 0xFF, and setValue rejects
 * null or any length other than 16.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class BoardNameToken extends ASerialType {

	public BoardNameToken() {
		byte[] b = new byte[16];
		Arrays.fill(b, (byte) 0xFF);
		setValue(b);
	}

	public BoardNameToken(byte[] v) {
		setValue(v);
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] v) {
		if (null == v) {
			throw new IllegalArgumentException("Byte Array Must Not Be Null");
		}
		if (16 != v.length) {
			throw new IllegalArgumentException(
					"BoardNameToken Must Be Exactly 16 bytes");
		}

		setBytes(v);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Bytes print from last to first as two lowercase hex digits each, so an array starting
		// 0x01, 0xAB and ending 0x0C gives text starting "0c" and ending "ab01".
		for(int i = value.length-1; i >= 0; i--){
			String s = Integer.toHexString(value[i]&(0xFF));
			if(1 == s.length()){
				sb.append("0");
			}
			sb.append(s);
		}
		return sb.toString();
	}

	@Override
	public int getMinLength() {
		return 16;
	}

	@Override
	public int getTypeLength(byte[] ba, int offset) {
		return 16;
	}
}
