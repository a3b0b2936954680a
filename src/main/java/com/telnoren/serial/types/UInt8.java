package com.telnoren.serial.types;

/**
 * Unsigned integer that stores 8 bits of data Minimum value is 0 Maximum value
 * is 2^8 - 2 Invalid value is 2^8 - 1 The data is stored in 8 bit chunks with
 * it in Little Endian format.
 *
 *
 */
public class UInt8 extends AZigBeeType {
    /** The minimum value of the Uint8 */
    public static final short MIN_VALUE = 0;
    /** The maximum value of the Uint8 */
    public static final short MAX_VALUE = 254;
    /** The invalid value of the Uint8 */
    public static final short INVALID_VALUE = 255;

    /**
     * Default constructor - Value of invalid
     */
    public UInt8() {
        // The invalid value serializes as the single byte 0xff.
        setBytes(serialize(INVALID_VALUE));
    }

    /**
     * Constructor with value
     *
     * @param v
     *            The value to be placed in the Uint8
     */
    public UInt8(short v) {
        checkValue(v);
        byte[] val = serialize(v);
        setBytes(val);
    }

    /**
     * A short is used so that 0 to 255 fit without sign trouble. Only the low 8 bits are stored.
     */
    private byte[] serialize(short v) {
        byte[] ba = new byte[1];
        for (int i = 0; i < 1; i++) {
            ba[i] = (byte) ((v >> (8 * i)) & 0xff);
        }
        return ba;
    }

    /**
     * The 0xFF mask makes the byte 0xff read back as 255 rather than -1. Any length other than 1
     * throws.
     */
    private short deserialize(byte[] v) {
        short val = 0;
        if (1 != v.length) {
            throw new IllegalArgumentException("Byte Array must be 1 bytes");
        }
        for (int i = 0; i < 1; i++) {
            val += ((v[i] & 0xFF) << (8 * i));
        }
        return val;
    }

    /**
     * Returns the value of the Uint8
     *
     * @return The value of the Uint8
     */
    public short getValue() {
        return deserialize(this.value);
    }

    /**
     * Sets the value of the Uint8
     *
     * @param v
     *            The value to be placed in the Uint8
     */
    public void setValue(short v) {
        checkValue(v);
        byte[] ba = serialize(v);
        setBytes(ba);
    }

    /**
     * Accepts 0 through 254 and INVALID_VALUE (255). Negative values and values above 255 throw
     * IllegalArgumentException.
     */
    private void checkValue(short v) {
        if (v < MIN_VALUE && v != INVALID_VALUE) {
            throw new IllegalArgumentException("Value " + v + " is less than the Minimum Value");
        }
        if (v > MAX_VALUE && v != INVALID_VALUE) {
            throw new IllegalArgumentException("Value " + v + " is greater than the Maximum Value");
        }
    }

    public byte getZigBeeTypeId() {
        return 32;
    }

    public String toString() {
        return "" + deserialize(this.value);
    }

    @Override
    public int getMinLength() {
        return 1;
    }

    @Override
    public int getTypeLength(byte[] ba, int offset) {
        // Always one byte, whatever the buffer holds.
        return 1;
    }
}
