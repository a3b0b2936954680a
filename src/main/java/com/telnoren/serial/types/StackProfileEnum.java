/*
 * Holds a stack profile as one stored byte and names it through a nested enum with ZIGBEE_PRO (2)
 * and an invalid marker. serialize and deserialize move the byte into and out of the base class's
 * value array. getLabel and toString look the stored code up in the enum's map and fall back to
 * "Unknown Value" for unmapped bytes.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class StackProfileEnum extends AZigBeeType {
    public enum ConcreteStackProfileEnum
    {
        ZIGBEE_PRO((byte)2, "ZigBee Pro"),
        /**
         * (byte)0xFF is -1, so this constant matches a stored 0xFF byte.
         */
        MMB_INVALID_VALUE((byte)0xFF, "MMB Invalid Value");
        private byte code;
        private String label;
        /**
         * Filled by the static block because enum constants are constructed before static fields
         * are initialised; if two constants shared a code, only the last would stay mapped.
         */
        private static Map<Byte,ConcreteStackProfileEnum> mapping = new HashMap<>();
        ConcreteStackProfileEnum(byte code, String label)
        {
        	this.label = label;
        	this.code = code;
        }
        static {
            for(ConcreteStackProfileEnum e : values())
                mapping.put(e.getCode(), e);
        }
        public static ConcreteStackProfileEnum get(byte v)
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





    public StackProfileEnum()
    {
       // New instances start at the invalid code until a profile is set.
       setCode(ConcreteStackProfileEnum.MMB_INVALID_VALUE.getCode());
    }
    /**
     * Stores the byte as given; a code with no constant is accepted and later shown as unknown.
     */
    public StackProfileEnum(byte code) { setCode(code); }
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
            // += narrows back to byte, so a stored 0xFF returns -1 and still finds
            // MMB_INVALID_VALUE.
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
    public static ConcreteStackProfileEnum getConcreteStackProfileEnum(byte v)
    {
        return ConcreteStackProfileEnum.get(v);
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
        // E.g. a stored 2 resolves to ZIGBEE_PRO and yields "ZigBee Pro".
        ConcreteStackProfileEnum e = ConcreteStackProfileEnum.get(getCode());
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
        ConcreteStackProfileEnum e = ConcreteStackProfileEnum.get(getCode());
        String s;
        if(e==null)
            s="Unknown Value "+getCode();
        else
            s = e.getLabel()+" "+getCode();
        // Prints the label, then the signed code, e.g. "ZigBee Pro 2" or "MMB Invalid Value -1".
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
        // Fixed one-byte size; the buffer and offset are not inspected.
        return 1;
    }
}
