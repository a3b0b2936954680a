package com.telnoren.serial.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class provides the Zigbee array type. The tricky bit is that the length of
 * this data type is 8 bits and the length of the array is equal the number of
 * elements times the length of the element. This is pretty straight forward
 * assuming the element is fixed in length. Since we can not determine the
 * length automatically we need to pre-determine the size the element and let
 * this handle the division of labor.
 *
 *
 * @param <T> Object type being carried by the array
 */
public class ZigBeeArray<T extends AZigBeeType> extends AZigBeeType {
    /**
     * Used reflectively to build each element when decoding, so it needs an accessible no-argument
     * constructor.
     */
    Class<T> clazz;
    int lengthSize = 0;

    /**
     * Default constructor - zero length array with a one byte length prefix
     */
    public ZigBeeArray() {
        // The default element type is the base type with a one-byte count prefix.
        clazz = (Class<T>) AZigBeeType.class;
        lengthSize = 1;
        setValue(null);
    }

    /**
     * Simple constructor used to set the type Default value is zero length
     * array
     *
     * @param clazz The zigbee type of the array
     * @param lengthSize The size of the array length prefix (1 or 2 bytes)
     */
    public ZigBeeArray(Class<T> clazz,
            int lengthSize) {
        this.clazz = clazz;
        this.lengthSize = lengthSize;
        setValue(null);
    }

    /**
     * Constructor that describes the type and lengths and sets the value.
     *
     *
     * @param clazz Type of zigbee item in the array
     * @param lengthSize Length of the array (either 1 or 2 bytes)
     * @param v List of zigbee items to be placed in this array.
     */
    public ZigBeeArray(Class<T> clazz,
            int lengthSize, List<T> v) {
        this.clazz = clazz;
        this.lengthSize = lengthSize;
        setValue(v);
    }

    /**
     * Constructor that takes a raw array of bytes. Since we require an
     * explicit type to be passed in we still need to pass in the clazz.
     *
     * @param clazz Type of zigbee item in the array
     * @param lengthSize Size of array (either 1 or 2 bytes)
     * @param v Raw bytes of the array, starting with the length prefix
     */
    public ZigBeeArray(Class<T> clazz,
            int lengthSize, byte[] v) {
        // Only an empty array is rejected. The bytes are not checked against lengthSize or the
        // element count.
        if (0 == v.length) {
            throw new IllegalArgumentException("Array must be at least 1 byte");
        }
        this.clazz = clazz;
        this.lengthSize = lengthSize;
        setBytes(v);
    }

    /**
     * Gets the number of elements in the array
     *
     * @return The number of elements (-1 if can not be parsed)
     */
    public int getElementCount() {
        // check that there are enough bytes to determine the size
        if ((lengthSize > this.value.length) || (0 == this.value.length)) {
            return -1;
        }

        // The count is little-endian. With a two-byte prefix, 03 01 means 0x0103 = 259. An
        // all-ones prefix (0xff or 0xffff) marks invalid.
        int len = (this.value[0] & 0xff);
        if (2 == lengthSize) {
            len += ((this.value[1] & 0xff) << 8);
        }

        // check if we are indicating invalid data (based upon set sizes)
        if ((2 == lengthSize) && (0xffff == len)) {
            return -1;
        }

        if ((1 == lengthSize) && (0xff == len)) {
            return -1;
        }

        return len;
    }

    /**
     * Gets the list that is in this array
     *
     * @return The list of elements in the array
     */
    public List<T> getValue() {
        int numElements = getElementCount();
        // Elements start right after the prefix. Each element's length comes from its own
        // getTypeLength, so variable-length elements are walked in order.
        int idx = lengthSize;

        // make sure that we have a valid length
        if (-1 == numElements) {
            return null;
        }

        List<T> retVal = new ArrayList<T>(numElements);
        for (int i = 0; i < numElements; i++) {
            try {
                // If instantiation fails, that element is skipped and idx does not move. The list
                // can then be shorter than the count.
                T obj = clazz.newInstance();
                int len = obj.getTypeLength(value, idx);
                obj.setBytes(Arrays.copyOfRange(value, idx, idx + len));
                retVal.add(obj);
                idx += len;
            } catch (IllegalAccessException e) {
                // element type can not be instantiated; skip it
            } catch (InstantiationException e) {
                // element type can not be instantiated; skip it
            }
        }

        return retVal;
    }

    /**
     * Sets the list of zigbee types to be placed in the array
     *
     * @param v the list needing to be placed in the array
     */
    public void setValue(List<T> v) {
        // The total size is the prefix plus each element's getLength. For example, a one-byte
        // prefix and three 2-byte elements give 7 bytes, with the first byte 03.
        int length = lengthSize;
        int idx = 0;

        if (null != v) {
            for (T val : v) {
                length += val.getLength();
            }
        }

        byte[] ba = new byte[length];
        // A null list produces an all-zero prefix, meaning count 0, not the invalid marker.
        if (null == v) {
            // no list given: zero length array
            Arrays.fill(ba, (byte) 0);
        } else {
            // fill out the header of the array
            ba[idx++] = (byte) (v.size() & 0xff);
            if (2 == lengthSize) {
                ba[idx++] = (byte) ((v.size() >> 8) & 0xff);
            }

            // push the data from each of the sub elements into the array
            for (T val : v) {
                byte[] arr = val.getBytes();
                for (int i = 0; i < arr.length; i++) {
                    ba[idx++] = arr[i];
                }
            }
        }

        setBytes(ba);
    }

    @Override
    public byte getZigBeeTypeId() {
        return 72;
    }

    /**
     * A null value (invalid or short prefix) prints as "[]".
     */
    public String toString() {
        // just go through all of the objects and append to a string
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        List<T> val = getValue();
        boolean isFirst = true;
        if (val != null) {
            for (T v : val) {
                if (!isFirst) {
                    sb.append(", ");
                }
                sb.append(v.toString());
                isFirst = false;
            }
        }
        sb.append("]");

        return sb.toString();
    }

    @Override
    public int getMinLength() {
        return lengthSize;
    }

    @Override
    public int getTypeLength(byte[] ba, int offset) {
        int length = lengthSize;
        int idx = offset;
        // Reads the element count from ba at offset, not from this object's own bytes.
        int arraySize = (ba[idx++] & 0xff);
        if (2 == lengthSize) {
            arraySize |= ((ba[idx++] & 0xff) << 8);
        }
        // an all-ones count (0xff or 0xffff) marks an invalid array: the prefix alone
        if (arraySize == (2 == lengthSize ? 0xffff : 0xff)) {
            return length;
        }

        try {
            // just walk through the array and pull out the elements
            T type = clazz.newInstance();
            for (int i = 0; i < arraySize; i++) {
                int len = type.getTypeLength(ba, idx);
                length += len;
                idx += len;
            }
        } catch (IllegalAccessException e) {
            // element type can not be instantiated; only an empty array can be measured
            if (arraySize > 0) {
                throw new IllegalStateException(e);
            }
        } catch (InstantiationException e) {
            // element type can not be instantiated; only an empty array can be measured
            if (arraySize > 0) {
                throw new IllegalStateException(e);
            }
        }

        return length;
    }

}
