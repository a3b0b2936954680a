package com.telnoren.serial.types;

/**
 * Unsigned 16-bit integer stored as two bytes, least significant first. 0xFFFF is reserved as the
 * invalid marker, so the usable range stops at 65534.
 */
public class UInt16 extends AZigBeeType {

    /**
     * Represents the unsigned 16-Bit Integer Minimum Value.
     */
    public static final int MIN_VALUE = 0;

    /**
     * Represents the unsigned 16-Bit Integer Maximum Value.
     */
    public static final int MAX_VALUE = 0xFFFE;

    /**
     * Represents the unsigned 16-Bit Integer invalid value.
     */
    public static final int INVALID_VALUE = 0xFFFF;

    /**
     * Create a UInt16 and set its value to the INVALID_VALUE.
     */
    public UInt16() {
        byte[] val = serialize(INVALID_VALUE);
        this.setBytes(val);
    }

    /**
     * Create a UInt16 and set its value to the given value.
     */
    public UInt16(int v) {
        checkValue(v);
        byte[] val = serialize(v);
        this.setBytes(val);
    }
    /**
     * Little-endian: 0x1234 becomes {0x34, 0x12}.
     */
    private byte[] serialize(int v)
    {
        byte[] ba = new byte[2];
        for(int i=0; i<2; i++)
        {
            ba[i] = (byte)((v >> (8 * i)) & 0xFF);
        }
        return ba;
    }
    /**
     * Masking each byte keeps the result in 0..65535, so {0xFF, 0xFF} reads as 65535, not -1. Any
     * other array length throws.
     */
    private int deserialize(byte[] v)
    {
        int val = 0;
        if(2 != v.length)
        {
            throw new IllegalArgumentException("Byte Array must be 2 bytes");
        }
        for(int i=0; i<2; i++)
        {
            val += (v[i] & 0xFF) << (8 * i);
        }
        return val;
    }

    /**
     * Get the current value as an unsigned 16-bit integer.
     */
    public int getValue() {
        return deserialize(this.value);
    }

    /**
     * Set the current value to an unsigned 16-bit integer.
     */
    public void setValue(int v) {
        checkValue(v);
        byte[] ba = serialize(v);
        this.setBytes(ba);
    }
    /**
     * Accepts 0..65534 plus INVALID_VALUE, so 65535 passes and -1 is rejected.
     */
    private void checkValue(int v) {
        if (v < MIN_VALUE && v != INVALID_VALUE)
            throw new IllegalArgumentException("Value " + v + " is less than the Minimum Value");
        if(v > MAX_VALUE && v != INVALID_VALUE)
            throw new IllegalArgumentException("Value " + v + " is greater than the Maximum Value");
    }

    @Override
    public byte getZigBeeTypeId() {
        return 0x21;
    }
    @Override
    public String toString() {
        return ""+deserialize(this.value);
    }
    @Override
    public int getMinLength() 
    {
        return 2;
    }
    /**
     * Fixed width; the buffer and offset are not read.
     */
    @Override
    public int getTypeLength(byte ba[], int offset)
    {
        return 2;
    }
}
