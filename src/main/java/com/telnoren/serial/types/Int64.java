/*
 * Holds a signed 64-bit integer as an 8-byte little-endian array and exchanges it as a BigInteger.
 * Values are range-checked, then written by sign-filling the buffer and copying the reversed
 * two's-complement bytes into its low end. Reading reverses the buffer back into big-endian order
 * for the BigInteger constructor.
 */
package com.telnoren.serial.types;

import java.math.BigInteger;

public class Int64 extends AZigBeeType
{
	public static final BigInteger MIN_VALUE = new BigInteger("-9223372036854775807");
	public static final BigInteger MAX_VALUE = new BigInteger("9223372036854775807");
	public static final BigInteger INVALID_VALUE = new BigInteger("-9223372036854775808");

	public Int64()
	{
		this.setBytes(this.serialize(INVALID_VALUE));
	}

	@SuppressWarnings("unused")
	public Int64(BigInteger v)
	{
		this.checkValue(v);
		byte[] val = this.serialize(v);
		this.setBytes(val);
	}

	private byte[] serialize(BigInteger v)
	{
		byte[] ba = new byte[this.getMinLength()];
		for (int i = 0; i < this.getMinLength(); i++)
		{
			// Pre-filling with 0xFF for negatives sign-extends short encodings: -1 has toByteArray
			// [FF] and ends as eight FF bytes, while 256 gives [01 00] and becomes 00 01 00 00 00
			// 00 00 00.
			ba[i] = (byte) (v.signum() < 0 ? 0xFF : 0);
		}
		// toByteArray() is big-endian two's complement and only as long as the value needs. Its
		// bytes are copied reversed into the low end of the sign-filled buffer.
		byte[] val = v.toByteArray();

		// Any value that passes checkValue needs at most eight bytes, so the cap never drops
		// significant bytes of an accepted value.
		int len = Math.min(val.length, ba.length);
		for (int i = 0; i < len; i++)
		{
			ba[i] = val[val.length - (1 + i)];
		}

		return ba;
	}

	private BigInteger deserialize(byte[] v)
	{
		byte[] ba = new byte[this.getMinLength()];
		for (int i = 0; i < ba.length; i++)
		{
			// Copies the last eight bytes of v in reverse, so v must hold at least eight bytes;
			// BigInteger(byte[]) then reads the result as big-endian two's complement.
			ba[i] = v[v.length - (1 + i)];
		}

		return new BigInteger(ba);
	}

	public BigInteger getValue()
	{
		return deserialize(this.value);
	}

	public void setValue(BigInteger v)
	{
		this.checkValue(v);
		byte[] ba = this.serialize(v);
		this.setBytes(ba);
	}
	
	private void checkValue(BigInteger v)
	{
		// Among values below MIN_VALUE, only INVALID_VALUE, which is -2^63, is accepted; anything
		// outside the signed 64-bit range throws.
		if ((v.compareTo(MIN_VALUE) < 0) && (v.compareTo(INVALID_VALUE) != 0)) { throw new IllegalArgumentException("Value " + v + " is less than the Minimum Value"); }
		if ((v.compareTo(MAX_VALUE) > 0) && (v.compareTo(INVALID_VALUE) != 0)) { throw new IllegalArgumentException("Value " + v + " is greater than the Maximum Value"); }
	}

	public byte getZigBeeTypeId() {
		return 0x2F;
	}

	public String toString()
	{
		return deserialize(this.value).toString();
	}

	public int getMinLength() {
		return 8;
	}

	public int getTypeLength(byte[] ba, int offset) {
		return 8;
	}
}
