package com.telnoren.serial.types;

/**
 * Unsigned 32-bit integer held in a long, because values above 0x7FFFFFFF do not fit in an int. It
 * is stored as four bytes, least significant first, with 0xFFFFFFFF reserved as the invalid
 * marker.
 */
public class UInt32 extends AZigBeeType {

    /**
     * Represents the unsigned 32-Bit Integer Minimum Value.
     */
    public static final long MIN_VALUE = 0L;

    /**
     * Represents the unsigned 32-Bit Integer Maximum Value.
     */
    public static final long MAX_VALUE = 0xFFFFFFFEL;

    /**
     * Represents the unsigned 32-Bit Integer invalid value.
     */
    public static final long INVALID_VALUE = 0xFFFFFFFFL;

    /**
     * Create a UInt32 and set its value to the INVALID_VALUE.
     */
    public UInt32() {
        byte[] val = serialize(INVALID_VALUE);
        this.setBytes(val);
    }

    /**
     * Create a UInt32 and set its value to the given value.
     */
    public UInt32(long v) {
        checkValue(v);
        byte[] val = serialize(v);
        this.setBytes(val);
    }
    private byte[] serialize(long v)
    {
        byte[] ba = new byte[4];
        for(int i=0; i<4; i++)
        {
            ba[i] = (byte)((v >> (8 * i)) & 0xFF);
        }
        return ba;
    }
    /**
     * The cast to long before the shift matters: an int 0xFF shifted by 24 goes negative and
     * sign-extends when added, so {0xFF, 0xFF, 0xFF, 0xFF} would not read as 4294967295. Any other
     * array length throws.
     */
    private long deserialize(byte[] v)
    {
        long val = 0;
        if(4 != v.length)
        {
            throw new IllegalArgumentException("Byte Array must be 4 bytes");
        }
        for(int i=0; i<4; i++)
        {
            val += ((long)(v[i] & 0xFF)) << (8 * i);
        }
        return val;
    }

    /**
     * Get the current value as an unsigned 32-bit integer.
     */
    public long getValue() {
        return deserialize(this.value);
    }

    /**
     * Set the current value to an unsigned 32-bit integer.
     */
    public void setValue(long v) {
        checkValue(v);
        byte[] ba = serialize(v);
        this.setBytes(ba);
    }
    /**
     * Accepts 0..4294967294 plus INVALID_VALUE; negative longs are rejected.
     */
    private void checkValue(long v) {
        if (v < MIN_VALUE && v != INVALID_VALUE)
            throw new IllegalArgumentException("Value " + v + " is less than the Minimum Value");
        if(v > MAX_VALUE && v != INVALID_VALUE)
            throw new IllegalArgumentException("Value " + v + " is greater than the Maximum Value");
    }

    @Override
    public byte getZigBeeTypeId() {
        return 0x23;
    }
    @Override
    public String toString() {
        return ""+deserialize(this.value);
    }
    @Override
    public int getMinLength() 
    {
        return 4;
    }
    /**
     * Fixed width; the buffer and offset are not read.
     */
    @Override
    public int getTypeLength(byte ba[], int offset)
    {
        return 4;
    }
}
