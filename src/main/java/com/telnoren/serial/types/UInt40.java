package com.telnoren.serial.types;

/**
 * Unsigned 40-bit integer held in a long and stored as five bytes, least significant first.
 * 0xFFFFFFFFFF is reserved as the invalid marker, so the usable range stops at 1099511627774.
 */
public class UInt40 extends AZigBeeType {

    /**
     * Represents the unsigned 40-Bit Integer Minimum Value.
     */
    public static final long MIN_VALUE = 0L;

    /**
     * Represents the unsigned 40-Bit Integer Maximum Value.
     */
    public static final long MAX_VALUE = 0xFFFFFFFFFEL;

    /**
     * Represents the unsigned 40-Bit Integer invalid value.
     */
    public static final long INVALID_VALUE = 0xFFFFFFFFFFL;

    /**
     * Create a UInt40 and set its value to the INVALID_VALUE.
     */
    public UInt40() {
        byte[] val = serialize(INVALID_VALUE);
        this.setBytes(val);
    }

    /**
     * Create a UInt40 and set its value to the given value.
     */
    public UInt40(long v) {
        checkValue(v);
        byte[] val = serialize(v);
        this.setBytes(val);
    }
    /**
     * Little-endian: 0x0102030405 becomes {0x05, 0x04, 0x03, 0x02, 0x01}.
     */
    private byte[] serialize(long v)
    {
        byte[] ba = new byte[5];
        for(int i=0; i<5; i++)
        {
            ba[i] = (byte)((v >> (8 * i)) & 0xFF);
        }
        return ba;
    }
    /**
     * Each byte is widened to long before shifting. An int shift by 32 uses only the low five bits
     * of the count and shifts by 0, which would put the fifth byte on the lowest bits.
     */
    private long deserialize(byte[] v)
    {
        long val = 0;
        if(5 != v.length)
        {
            throw new IllegalArgumentException("Byte Array must be 5 bytes");
        }
        for(int i=0; i<5; i++)
        {
            val += ((long)(v[i] & 0xFF)) << (8 * i);
        }
        return val;
    }

    /**
     * Get the current value as an unsigned 40-bit integer.
     */
    public long getValue() {
        return deserialize(this.value);
    }

    /**
     * Set the current value to an unsigned 40-bit integer.
     */
    public void setValue(long v) {
        checkValue(v);
        byte[] ba = serialize(v);
        this.setBytes(ba);
    }
    /**
     * Accepts 0..1099511627774 plus INVALID_VALUE; negative longs are rejected.
     */
    private void checkValue(long v) {
        if (v < MIN_VALUE && v != INVALID_VALUE)
            throw new IllegalArgumentException("Value " + v + " is less than the Minimum Value");
        if(v > MAX_VALUE && v != INVALID_VALUE)
            throw new IllegalArgumentException("Value " + v + " is greater than the Maximum Value");
    }

    @Override
    public byte getZigBeeTypeId() {
        return 0x24;
    }
    @Override
    public String toString() {
        return ""+deserialize(this.value);
    }
    @Override
    public int getMinLength() 
    {
        return 5;
    }
    /**
     * Fixed width; the buffer and offset are not read.
     */
    @Override
    public int getTypeLength(byte ba[], int offset)
    {
        return 5;
    }
}
