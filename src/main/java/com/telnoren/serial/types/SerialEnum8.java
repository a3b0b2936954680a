/*
 * Stores one byte as a serial enum value whose only named constant is the invalid marker -1. Bytes
 * go through serialize into the base class's value array and come back through deserialize.
 * getLabel and toString resolve the code through the nested enum's map, so any byte other than -1
 * shows as an unknown value.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class SerialEnum8 extends ASerialType {
    public enum ConcreteSerialEnum8 {
        MMB_INVALID_VALUE((byte) -1, "MMB Invalid Value");
        private byte code;
		private String label;
		/**
		 * Populated by the static block, since enum constants are built before static fields exist
		 * and cannot register themselves from the constructor.
		 */
		private static Map<Byte,ConcreteSerialEnum8> mapping = new HashMap<>();
		ConcreteSerialEnum8(byte code, String label)
		{
			this.label = label;
			this.code = code;
		}
		static {
			for(ConcreteSerialEnum8 e : values())
				mapping.put(e.getCode(), e);
		}
        public static ConcreteSerialEnum8 get(byte v)
        {
            // Null for every byte except -1.
            return mapping.get(v);
        }
        public byte getCode()
        {
            return code;
        }
        public String getLabel()
        {
            return label;
        }
    }





    public SerialEnum8()
    {
       // A new instance starts at the invalid code -1.
       setCode(ConcreteSerialEnum8.MMB_INVALID_VALUE.getCode());
    }
    public SerialEnum8(byte code)
    {
        setCode(code);
    }
    private byte[] serialize(byte v)
    {
        byte[] ba = new byte[1];
        for(int i=0; i<1; i++)
        {
            ba[i] = (byte)((v >> (8 * i)) & 0xFF);
        }
        return ba;
    }
    private byte deserialize(byte[] v)
    {
        byte val = 0;
        if(1 != v.length)
        {
            throw new IllegalArgumentException("Byte Array must be 1 bytes");
        }
        for(int i=0; i<1; i++)
        {
            // Assigning through += narrows the sum back to byte, so 0xFF reads as -1.
            val += (v[i] & 0xFF) << (8 * i);
        }
        return val;
    }
    public byte getValue() {
        return deserialize(this.value);
    }
    public void setValue(byte v) {
        byte[] ba = serialize(v);
        this.setBytes(ba);
    }
    public static ConcreteSerialEnum8 getConcreteSerialEnum8(byte v)
    {
        return ConcreteSerialEnum8.get(v);
    }
    public byte getCode()
    {
        return deserialize(this.value);
    }
    private void setCode(byte v)
    {
        byte[] ba = serialize(v);
        this.setBytes(ba);
    }
    public String getLabel()
    {
        ConcreteSerialEnum8 e = ConcreteSerialEnum8.get(getCode());
        String s;
        if(e==null)
            s="Unknown Value ";
        else
            s = e.getLabel();
        return s;

    }
    @Override
    public String toString() {
        ConcreteSerialEnum8 e = ConcreteSerialEnum8.get(getCode());
        String s;
        if(e==null)
            s="Unknown Value "+getCode();
        else
            s = e.getLabel()+" "+getCode();
        return s;

    }
    @Override
    public int getMinLength() 
    {
        return 1;
    }
    @Override
    public int getTypeLength(byte ba[], int offset)
    {
        // Always one byte, whatever the buffer holds.
        return 1;
    }
}
