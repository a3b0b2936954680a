package com.telnoren.serial.types;

/**
 * Unsigned integer that stores 48 bits of data Minimum value is 0 Maximum
 * value is 2^48 - 2 Invalid value is 2^48 - 1 The data is stored in
 * 8 bit chunks with it in Little Endian format.
 * 
 * 
 */
public class UInt48 extends AZigBeeType {
    /** The minimum value of the Uint48 */
    public static final long MIN_VALUE = 0;
    /** The maximum value of the Uint48 */
    public static final long MAX_VALUE = 281474976710654L;
    /** The invalid value of the Uint48 */
    public static final long INVALID_VALUE = 281474976710655L;

    /**
     * Default constructor - Value of invalid
     */
    public UInt48() {
        // The invalid value serializes as six 0xff bytes.
        setBytes(serialize(INVALID_VALUE));
    }

    /**
     * Constructor with value
     * 
     * @param v
     *            The value to be placed in the Uint48
     */
    public UInt48(long v) {
        checkValue(v);
        byte[] val = serialize(v);
        setBytes(val);
    }

    /**
     * Writes the low byte first and keeps only the low 48 bits. For example, 0x010203 becomes 03
     * 02 01 00 00 00.
     */
    private byte[] serialize(long v) {
        byte[] ba = new byte[6];
        for (int i = 0; i < 6; i++) {
            ba[i] = (byte) ((v >> (8 * i)) & 0xff);
        }
        return ba;
    }

    /**
     * Accepts exactly 6 bytes. The 0xFF mask stops bytes of 0x80 and above from sign-extending,
     * and the cast to long keeps shifts of up to 40 bits from overflowing an int.
     */
    private long deserialize(byte[] v) {
        long val = 0;
        if (6 != v.length) {
            throw new IllegalArgumentException(
                    "Byte Array must be 6 bytes");
        }
        for (int i = 0; i < 6; i++) {
            val += ((long) (v[i] & 0xFF) << (8 * i));
        }
        return val;
    }

    /**
     * Returns the value of the Uint48
     * 
     * @return The value of the Uint48
     */
    public long getValue() {
        return deserialize(this.value);
    }

    /**
     * Sets the value of the Uint48
     * 
     * @param v
     *            value to be placed in Uint48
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
        return 37;
    }

    public String toString() {
        return "" + deserialize(this.value);
    }

    @Override
    public int getMinLength() {
        return 6;
    }

    @Override
    public int getTypeLength(byte[] ba, int offset) {
        // Fixed width, so the buffer and offset are not read.
        return 6;
    }
}
