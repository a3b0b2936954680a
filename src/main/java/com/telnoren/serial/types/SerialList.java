/*
 * Encodes a list of serial-type elements as a little-endian element count of lengthSize bytes,
 * followed by each element's bytes back to back. setValue builds that array from a Java list.
 * getValue and getTypeLength walk it element by element: they create instances of clazz
 * reflectively and ask each for its length at the current offset, so elements may vary in size.
 * toString decodes through getValue.
 */
package com.telnoren.serial.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialList<T extends ASerialType> extends ASerialType {
    /**
     * Needs a no-argument constructor, since every element is created with newInstance.
     */
    Class<T> clazz;
    /**
     * Width of the count prefix in bytes; only the value 2 adds a high byte, and any other width
     * reads and writes just one.
     */
    int lengthSize = 0;
    public SerialList(Class<T> clazz, int lengthSize)
    {
        this.clazz = clazz;
        this.lengthSize = lengthSize;
        setValue(new ArrayList<T>());
    }
    public SerialList(Class<T> clazz, int lengthSize, List<T> v)
    {
        this.clazz = clazz;
        this.lengthSize = lengthSize;
        setValue(v);
    }
    public SerialList(Class<T> clazz, int lengthSize, byte[] v)
    {
        // Checked before any field is set, so an empty array never reaches setBytes.
        if(0 == v.length)
        {
            throw new IllegalArgumentException("Array must be at least 1 byte");
        }
        this.clazz = clazz;
        this.lengthSize = lengthSize;
        setBytes(v);
    }
	protected int getElementCount()
    {
        int len = 0;
        // A value too short to hold the count is reported as -1, which getValue turns into null.
        if(this.lengthSize > value.length)
        {
            return -1;
        }
        len = (value[0] & 0xFF);
        if(2 == this.lengthSize)
        {
            len += (value[1] & 0xFF) << 8;
        }
        return len;

    }
    public List<T> getValue() {
        T obj;
        int  len;
        int numElements = getElementCount();
        int idx = this.lengthSize;
        if(-1 == numElements)
        {
            return null;
        }
        List<T> retVal = new ArrayList<T>(numElements);
        // Example with lengthSize 1 and UInt16 elements: bytes 02 34 12 78 56 give a count of 2,
        // then slices [1,3) and [3,5), read as 0x1234 and 0x5678.
        for(int i=0; i<numElements; i++)
        {
            try {
                obj = clazz.newInstance();
                len = obj.getTypeLength(value, idx);
                obj.setBytes(Arrays.copyOfRange(value,idx, idx+len));
                retVal.add(obj);
                /* Update the index, handles variable length elements */
                idx += len;

            } catch (IllegalAccessException|InstantiationException e) {
            }
        }
        return retVal;
    }
	public void setValue(List<T> v) {
        int length = 0;
        length += this.lengthSize;
        for(T val : v)
        {
            length += val.getLength();
        }
        byte[] ba = new byte[length];
        int idx = 0;
        byte[] arr;
        // With a one-byte prefix, a count above 255 keeps only its low eight bits.
        ba[idx++] = (byte)(v.size() & 0xFF);
        if(2 == this.lengthSize)
        {
            ba[idx++] = (byte)((v.size() >> 8) & 0xFF);
        }
        for(T val : v)
        {
            arr = val.getBytes();
            for(int i=0; i<arr.length; i++)
            {
                ba[idx++] = arr[i];
            }
        }
        this.setBytes(ba);
    }
    @Override
    public String toString() {
        StringBuilder sb;
        List<T> val;
        boolean isFirst;
        sb = new StringBuilder();
        sb.append("[");
        val = this.getValue();
        isFirst = true;
        for(T v : val)
        {
            if(!isFirst) sb.append(", ");
            sb.append(v.toString());
            isFirst = false;
        }
        sb.append("]");
        return sb.toString();
    }
    @Override
    public int getMinLength() {
        // An empty list is just its count bytes.
        return this.lengthSize;
    }
    @Override
    public int getTypeLength(byte[] ba, int offset) {
        int length = 0;
        int arraySize;
        int idx;
        idx = offset;
        length += this.lengthSize;
        // The count is read at offset, not at zero, because the list may sit inside a larger
        // buffer.
        arraySize = ba[idx++] & 0xFF;
        if(2 == this.lengthSize)
        {
            arraySize |= (ba[idx++] & 0xFF) << 8;
        }
        try {
			// One instance is reused to measure every element at successive offsets; for the
			// example bytes above this sums 1 + 2 + 2 = 5.
			T type = clazz.newInstance();
            int len;
            for(int i=0; i<arraySize; i++)
            {
                len = type.getTypeLength(ba, idx);
                length += len;
                idx += len;
            }
        } catch (IllegalAccessException|InstantiationException e) {
        }
        return length;
    }


}
