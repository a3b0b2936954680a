package com.telnoren.serial.types;

/**
 * Unsigned integer that stores 56 bits of data Minimum value is 0 Maximum
 * value is 2^56 - 2 Invalid value is 2^56 - 1 The data is stored in 8 bit
 * chunks with it in Little Endian format.
 * 
 * 
 */
public class UInt56 extends AZigBeeType {
    /** The minimum value of the Uint56 */
    public static final long MIN_VALUE = 0;
    /** The maximum value of the Uint56 */
    public static final long MAX_VALUE = 72057594037927934L;
    /** The invalid value of the Uint56 */
    public static final long INVALID_VALUE = 72057594037927935L;

    /**
     * Default constructor - Value of invalid
     */
    public UInt56() {
        // The invalid value serializes as seven 0xff bytes.
        setBytes(serialize(INVALID_VALUE));
    }

    /**
     * Constructor with value
     * 
     * @param v
     *            The value to be placed in the Uint56
     */
    public UInt56(long v) {
        checkValue(v);
        byte[] val = serialize(v);
        setBytes(val);
    }

    /**
     * Writes the low byte first and keeps only the low 56 bits. For example, 0x0102 becomes 02 01
     * 00 00 00 00 00.
     */
    private byte[] serialize(long v) {
        byte[] ba = new byte[7];
        for (int i = 0; i < 7; i++) {
            ba[i] = (byte) ((v >> (8 * i)) & 0xff);
        }
        return ba;
    }

    /**
     * Accepts exactly 7 bytes. The 0xff mask stops bytes of 0x80 and above from sign-extending,
     * and the cast to long keeps shifts of up to 48 bits from overflowing an int.
     */
    private long deserialize(byte[] v) {
        long val = 0;
        if (7 != v.length) {
            throw new IllegalArgumentException("Byte Array must be 7 bytes");
        }
        for (int i = 0; i < 7; i++) {
            val += ((long) (v[i] & 0xff) << (8 * i));
        }
        return val;
    }

    /**
     * Returns the value of the Uint56
     * 
     * @return The value of the Uint56
     */
    public long getValue() {
        return deserialize(this.value);
    }

    /**
     * Sets the value of the Uint56
     * 
     * @param v
     *            The value to be placed in the Uint56
     */
    public void setValue(long v) {
        checkValue(v);
        byte[] ba = serialize(v);
        setBytes(ba);
    }

    private void checkValue(long v) {
        // Accepts 0 through MAX_VALUE and INVALID_VALUE. Anything else throws
        // IllegalArgumentException.
        if (v < MIN_VALUE && v != INVALID_VALUE) {
            throw new IllegalArgumentException("Value " + v
                    + " is less than the Minimum Value");
        }
        if (v > MAX_VALUE && v != INVALID_VALUE) {
            throw new IllegalArgumentException("Value " + v
                    + " is greater than the Maximum Value");
        }
    }

    public byte getZigBeeTypeId() {
        return 38;
    }

    public String toString() {
        return "" + deserialize(this.value);
    }

    @Override
    public int getMinLength() {
        return 7;
    }

    @Override
    public int getTypeLength(byte[] ba, int offset) {
        // Fixed width, so the buffer and offset are not read.
        return 7;
    }
}
