/*
 * Holds a serial ACK setting as one stored byte and gives it a display label through the nested
 * enum. Constructors and setValue write the byte through serialize into the base class's value
 * array. getCode and getValue read it back through deserialize. getLabel and toString look that
 * code up in the enum's map and fall back to an "Unknown Value" text when no constant matches.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class SerialAckConfigEnum extends AZigBeeType {
    public enum ConcreteSerialAckConfigEnum {
        SERIAL_ACK_DISABLED((byte) 0, "Serial ACK Disabled"),
        SERIAL_ACK_ENABLED((byte) 1, "Serial ACK Enabled"),
        MMB_INVALID_VALUE((byte) -1, "MMB Invalid Value");
        private byte code;
		private String label;
		/**
		 * Filled in the static block, not in the constructor, because Java builds enum constants
		 * before their static fields are initialised. Codes must be unique, or a later constant
		 * replaces an earlier one.
		 */
		private static Map<Byte,ConcreteSerialAckConfigEnum> mapping = new HashMap<>();
		ConcreteSerialAckConfigEnum(byte code, String label)
		{
			this.label = label;
			this.code = code;
		}
		static {
			for(ConcreteSerialAckConfigEnum e : values())
				mapping.put(e.getCode(), e);
		}
        /**
         * Returns null for any byte other than 0, 1 or -1.
         */
        public static ConcreteSerialAckConfigEnum get(byte v)
        {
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





    public SerialAckConfigEnum()
    {
       // The invalid code -1 is the default until a real code is set.
       setCode(ConcreteSerialAckConfigEnum.MMB_INVALID_VALUE.getCode());
    }
    public SerialAckConfigEnum(byte code)
    {
        setCode(code);
    }
    private byte[] serialize(byte v)
    {
        byte[] ba = new byte[1];
        for(int i=0; i<1; i++)
        {
            // With one byte the loop runs once and the shift is zero, so v is stored unchanged.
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
            // The compound assignment narrows the int back to byte, so a stored 0xFF reads back as
            // -1 and matches MMB_INVALID_VALUE.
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
    public static ConcreteSerialAckConfigEnum getConcreteSerialAckConfigEnum(byte v)
    {
        return ConcreteSerialAckConfigEnum.get(v);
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
        ConcreteSerialAckConfigEnum e = ConcreteSerialAckConfigEnum.get(getCode());
        String s;
        if(e==null)
            s="Unknown Value ";
        else
            s = e.getLabel();
        return s;

    }
    @Override
    public byte getZigBeeTypeId() {
        return 0x30;
    }
    @Override
    public String toString() {
        ConcreteSerialAckConfigEnum e = ConcreteSerialAckConfigEnum.get(getCode());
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
        // Fixed one-byte size; ba and offset are not read.
        return 1;
    }
}
