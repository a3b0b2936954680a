package com.telnoren.serial.types;

/**
 * Unsigned 24-bit integer stored as three bytes, least significant first. 0xFFFFFF is reserved as
 * the invalid marker, so the usable range stops at 16777214.
 */
public class UInt24 extends AZigBeeType {

    /**
     * Represents the unsigned 24-Bit Integer Minimum Value.
     */
    public static final int MIN_VALUE = 0;

    /**
     * Represents the unsigned 24-Bit Integer Maximum Value.
     */
    public static final int MAX_VALUE = 0xFFFFFE;

    /**
     * Represents the unsigned 24-Bit Integer invalid value.
     */
    public static final int INVALID_VALUE = 0xFFFFFF;

    /**
     * Create a UInt24 and set its value to the INVALID_VALUE.
     */
    public UInt24() {
        byte[] val = serialize(INVALID_VALUE);
        this.setBytes(val);
    }

    /**
     * Create a UInt24 and set its value to the given value.
     */
    public UInt24(int v) {
        checkValue(v);
        byte[] val = serialize(v);
        this.setBytes(val);
    }
    /**
     * Little-endian: 0x123456 becomes {0x56, 0x34, 0x12}.
     */
    private byte[] serialize(int v)
    {
        byte[] ba = new byte[3];
        for(int i=0; i<3; i++)
        {
            ba[i] = (byte)((v >> (8 * i)) & 0xFF);
        }
        return ba;
    }
    /**
     * Masking each byte keeps the result in 0..16777215; three 0xFF bytes read as 16777215, not
     * -1. Any other array length throws.
     */
    private int deserialize(byte[] v)
    {
        int val = 0;
        if(3 != v.length)
        {
            throw new IllegalArgumentException("Byte Array must be 3 bytes");
        }
        for(int i=0; i<3; i++)
        {
            val += (v[i] & 0xFF) << (8 * i);
        }
        return val;
    }

    /**
     * Get the current value as an unsigned 24-bit integer.
     */
    public int getValue() {
        return deserialize(this.value);
    }

    /**
     * Set the current value to an unsigned 24-bit integer.
     */
    public void setValue(int v) {
        checkValue(v);
        byte[] ba = serialize(v);
        this.setBytes(ba);
    }
    /**
     * Accepts 0..16777214 plus INVALID_VALUE, so 16777215 passes and -1 is rejected.
     */
    private void checkValue(int v) {
        if (v < MIN_VALUE && v != INVALID_VALUE)
            throw new IllegalArgumentException("Value " + v + " is less than the Minimum Value");
        if(v > MAX_VALUE && v != INVALID_VALUE)
            throw new IllegalArgumentException("Value " + v + " is greater than the Maximum Value");
    }

    @Override
    public byte getZigBeeTypeId() {
        return 0x22;
    }
    @Override
    public String toString() {
        return ""+deserialize(this.value);
    }
    @Override
    public int getMinLength() 
    {
        return 3;
    }
    /**
     * Fixed width; the buffer and offset are not read.
     */
    @Override
    public int getTypeLength(byte ba[], int offset)
    {
        return 3;
    }
}
