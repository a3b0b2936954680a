/*
 * Holds a signed 48-bit integer as a 6-byte little-endian array in the base type's value. The
 * constructors and setValue range-check a long, then serialize keeps its low six bytes. getValue
 * and toString turn those bytes back into a sign-extended long.
 */
package com.telnoren.serial.types;

public class Int48 extends AZigBeeType
{
	public static final long MIN_VALUE = 0xFFFF800000000001L;
	public static final long MAX_VALUE = 0x00007FFFFFFFFFFFL;
	public static final long INVALID_VALUE = 0xFFFF800000000000L;
	
	public Int48()
	{
		// The sentinel serializes to the bytes 00 00 00 00 00 80, so a new instance reads back as
		// INVALID_VALUE.
		this.setBytes(this.serialize(INVALID_VALUE));
	}

	@SuppressWarnings("unused")
	public Int48(long v)
	{
		this.checkValue(v);
		byte[] val = this.serialize(v);
		this.setBytes(val);
	}

	private byte[] serialize(long v)
	{
		byte[] ba = new byte[this.getMinLength()];
		for (int i = 0; i < this.getMinLength(); i++)
		{
			// Writes byte i from bits 8i to 8i+7, so 0x0102 becomes 02 01 00 00 00 00.
			ba[i] = (byte) ((v >> (8 * i)) & 0xFF);
		}
		return ba;
	}

	private long deserialize(byte[] v)
	{
		long val = 0L;

		if (this.getMinLength() != v.length) {
		    throw new IllegalArgumentException("Byte Array must be " + this.getMinLength() + " bytes");
		}
		for (int i = 0; i < this.getMinLength(); i++)
		{
			val += (long) (v[i] & 0xFF) << (8 * i);
		}
		// Only bit 47 can survive the upper mask, so this subtracts 2^47 when that bit is set; six
		// 0xFF bytes give (2^47 - 1) - 2^47 = -1.
		return (val & 0x00007FFFFFFFFFFFL) - (val & 0xFFFF800000000000L);
	}

	public long getValue() { return deserialize(this.value); }

	public void setValue(long v)
	{
		this.checkValue(v);
		byte[] ba = this.serialize(v);
		this.setBytes(ba);
	}
	
	private void checkValue(long v)
	{
		// INVALID_VALUE lies one below MIN_VALUE, and this exemption is the only way it passes.
		if ((v < MIN_VALUE) && (v != INVALID_VALUE)) { throw new IllegalArgumentException("Value " + v + " is less than the Minimum Value"); }
		if ((v > MAX_VALUE) && (v != INVALID_VALUE)) { throw new IllegalArgumentException("Value " + v + " is greater than the Maximum Value"); }
	}

	public byte getZigBeeTypeId() {
		return 0x2D;
	}

	public String toString()
	{
		return "" + deserialize(this.value);
	}

	public int getMinLength() {
		return 6;
	}

	public int getTypeLength(byte[] ba, int offset) {
		return 6;
	}
}
