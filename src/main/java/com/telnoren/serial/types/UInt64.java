package com.telnoren.serial.types;

import java.math.BigInteger;

/**
 * Unsigned integer that stores 64 bits of data Minimum value is 0 Maximum
 * value is 2^64 - 2 Invalid value is 2^64 - 1 The data is stored in 8 bit
 * chunks with it in Little Endian format.
 * 
 * 
 */
public class UInt64 extends AZigBeeType {
    /** The minimum value of the Uint64 */
    public static final BigInteger MIN_VALUE = BigInteger.ZERO;
    /** The maximum value of the Uint64 */
    public static final BigInteger MAX_VALUE = new BigInteger("18446744073709551614");
    /** The invalid value of the Uint64 */
    public static final BigInteger INVALID_VALUE = new BigInteger("18446744073709551615");

    /**
     * Default constructor - Value of invalid
     */
    public UInt64() {
        // The invalid value serializes as eight 0xff bytes.
        setBytes(serialize(INVALID_VALUE));
    }

    /**
     * Constructor with value
     * 
     * @param v
     *            The value to be placed in the Uint64
     */
    public UInt64(BigInteger v) {
        checkValue(v);
        byte[] val = serialize(v);
        setBytes(val);
    }

    private byte[] serialize(BigInteger v) {
        byte[] ba = new byte[8];
        // zero out all of the bytes
        for (int i = 0; i < 8; i++) {
            ba[i] = 0;
        }

        // toByteArray is big-endian two's complement. Values of 2^63 and above get a leading 0x00
        // sign byte, so INVALID_VALUE gives 9 bytes.
        byte[] val = v.toByteArray();
        // Copying from the end reverses the bytes into little-endian order and keeps only the low
        // 8 bytes. That drops the sign byte, and shorter values leave their high bytes zero.
        int len = Math.min(val.length, ba.length);
        for (int i = 0; i < len; i++) {
            ba[i] = val[val.length - (1 + i)];
        }
        return ba;
    }

    /**
     * Reverses the last 8 bytes of v into big-endian order, so v needs at least 8 bytes. Signum 1
     * keeps values with the top bit set positive, so eight 0xff bytes read as 2^64 - 1.
     */
    private BigInteger deserialize(byte[] v) {
        byte[] ba = new byte[8];
        for (int i = 0; i < ba.length; i++) {
            ba[i] = v[v.length - (1 + i)];
        }
        return new BigInteger(1, ba);
    }

    /**
     * Returns the value of the Uint64
     * 
     * @return The value of the Uint64
     */
    public BigInteger getValue() {
        return deserialize(this.value);
    }

    /**
     * Sets the value of the Uint64
     * 
     * @param v
     *            The value to be placed in the Uint64
     */
    public void setValue(BigInteger v) {
        checkValue(v);
        byte[] ba = serialize(v);
        setBytes(ba);
    }

    /**
     * Accepts 0 through MAX_VALUE and INVALID_VALUE. Anything else throws
     * IllegalArgumentException.
     */
    private void checkValue(BigInteger v) {
        if (v.compareTo(MIN_VALUE) < 0 && v.compareTo(INVALID_VALUE) != 0) {
            throw new IllegalArgumentException("Value " + v + " is less than the Minimum Value");
        }
        if (v.compareTo(MAX_VALUE) > 0 && v.compareTo(INVALID_VALUE) != 0) {
            throw new IllegalArgumentException("Value " + v + " is greater than the Maximum Value");
        }
    }

    public byte getZigBeeTypeId() {
        return 39;
    }

    public String toString() {
        return deserialize(this.value).toString();
    }

    @Override
    public int getMinLength() {
        return 8;
    }

    @Override
    public int getTypeLength(byte[] ba, int offset) {
        // Fixed width, so the buffer and offset are not read.
        return 8;
    }
}
