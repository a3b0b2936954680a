/*
 * Holds a signed 8-bit integer in a 1-byte array, with a short as the Java-side value. serialize
 * keeps the low byte and deserialize sign-extends it back. Only -128 to 127 is accepted, and -128
 * serves as INVALID_VALUE.
 */
package com.telnoren.serial.types;

public class Int8 extends AZigBeeType
{
	public static final short MIN_VALUE = (short) 0xFF81;
	public static final short MAX_VALUE = 0x007F;
	public static final short INVALID_VALUE = (short) 0xFF80;
	
	public Int8()
	{
		this.setBytes(this.serialize(INVALID_VALUE));
	}

	@SuppressWarnings("unused")
	public Int8(short v)
	{
		this.checkValue(v);
        byte[] val = this.serialize(v);
        this.setBytes(val);
	}

	private byte[] serialize(short v)
	{
        byte[] ba = new byte[this.getMinLength()];
        for (int i = 0; i < this.getMinLength(); i++)
        {
            // With one byte the loop runs once and keeps the low eight bits: -1 becomes 0xFF and
            // the sentinel -128 becomes 0x80.
            ba[i] = (byte) ((v >> (8 * i)) & 0xFF);
        }
        return ba;
	}

	private short deserialize(byte[] v)
	{
        short val = 0;

        if (this.getMinLength() != v.length) {
            throw new IllegalArgumentException("Byte Array must be " + this.getMinLength() + " bytes");
        }
        for (int i = 0; i < this.getMinLength(); i++)
        {
            // Masking with 0xFF first makes val hold 0 to 255 before the sign is restored below.
            val += (short) (v[i] & 0xFF) << (8 * i);
        }
        // Bit 7 is subtracted instead of added: 0x80 gives 0 - 128 = -128, 0xFF gives 127 - 128 =
        // -1, and 0x05 stays 5.
        return (short) ((val & 0x007F) - (val & 0xFF80));
	}

	public short getValue() { return deserialize(this.value); }

	public void setValue(short v)
	{
		this.checkValue(v);
        byte[] ba = this.serialize(v);
        this.setBytes(ba);
	}
	
	private void checkValue(short v)
	{
		// A short can be far outside a byte's range, so both bounds are checked, and only -128
		// passes below MIN_VALUE.
		if ((v < MIN_VALUE) && (v != INVALID_VALUE)) { throw new IllegalArgumentException("Value " + v + " is less than the Minimum Value"); }
		if ((v > MAX_VALUE) && (v != INVALID_VALUE)) { throw new IllegalArgumentException("Value " + v + " is greater than the Maximum Value"); }
	}

	public byte getZigBeeTypeId() {
		return 0x28;
	}

	public String toString()
	{
		return "" + deserialize(this.value);
	}

	public int getMinLength() {
		return 1;
	}

	public int getTypeLength(byte[] ba, int offset) {
		return 1;
	}
}
