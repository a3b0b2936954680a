/*
 * Stores a two-byte enumeration code in the AZigBeeType base and maps it to a label through the
 * nested ConcreteEnum16 table. serialize splits a short into two bytes, low byte first, for
 * setBytes. deserialize rebuilds the short from the inherited value field, which must then hold
 * exactly two bytes. The table has a single constant, so every code other than 0xffff gets the
 * placeholder text in getLabel and toString.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class Enum16 extends AZigBeeType {

    /**
     * This type ID differs from the one-byte enum classes, which use 0x30.
     */
    private final static byte ZIGBEE_TYPE_ID = 0x31;

    /**
     * The default code is 0xffff, the MMB_INVALID_VALUE constant.
     */
    public Enum16() {
        setCode(ConcreteEnum16.MMB_INVALID_VALUE.getCode());
    }

    public Enum16(short value) {
        setCode(value);
    }

    private byte[] serialize(short in) {
        byte[] bytes = new byte[2];
        for (int i = 0; i < bytes.length; i++) {
            // Index 0 takes bits 0-7 and index 1 takes bits 8-15, so 0x1234 becomes {0x34, 0x12}.
            bytes[i] = (byte) (((in >> (8 * i)))&0xFF);
        }
        return bytes;
    }

    private short deserialize(byte[] in) {
        short value = 0;
        // This throws if the stored array is not two bytes long, so every getter and toString
        // depends on it.
        if (2 != in.length) {
            throw new IllegalArgumentException("Byte Array must be 2 bytes");
        }
        for (int i = 0; i < in.length; i++) {
            // Each byte is masked to 0..255 before shifting, and += narrows to short. {0xFF, 0xFF}
            // gives 255 + 65280 = 65535, which becomes -1, equal to (short)0xffff.
            value += (((in[i] & 0xff) << (8 * i)));
        }
        return value;
    }

    public short getValue() {
        return deserialize(value);
    }

    public void setValue(short value) {
        byte[] bytes = serialize(value);
        setBytes(bytes);
    }

    public enum ConcreteEnum16 {
        MMB_INVALID_VALUE((short)0xffff, "MMB Invalid Value");
    	
        private ConcreteEnum16(short code, String label) {
            this.label = label;
            this.code = code;
        }

        /**
         * It is filled once from values() in the static block below. Lookups box the code to
         * Short, and any code without a constant returns null.
         */
        private static Map<Short, ConcreteEnum16> mapping = new HashMap<Short, ConcreteEnum16>();

        static {
            for (ConcreteEnum16 e : values()) {
                mapping.put(e.getCode(), e);
            }
        }

        public static ConcreteEnum16 get(short code) {
            return mapping.get(code);
        }

        private short code;
        private String label;

        public short getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }

    public static ConcreteEnum16 getConcreteEnum16(short code) {
        return ConcreteEnum16.get(code);
    }

    /**
     * This gives the same result as getValue.
     */
    public short getCode() {
        return deserialize(value);
    }

    private void setCode(short code) {
        byte[] bytes = serialize(code);
        setBytes(bytes);
    }

    public String getLabel() {
        ConcreteEnum16 concreteEnum = ConcreteEnum16.get(getCode());
        String labelToReturn;
        if (concreteEnum == null) {
            // The trailing space is kept, and no code is appended here, unlike toString.
            labelToReturn = "Unknown Value ";
        } else {
            labelToReturn = concreteEnum.getLabel();
        }
        return labelToReturn;
    }

    @Override
    public byte getZigBeeTypeId() {
        return ZIGBEE_TYPE_ID;
    }

    @Override
    public String toString() {
        ConcreteEnum16 concreteEnum = ConcreteEnum16.get(getCode());
        String labelToReturn;
        if (concreteEnum == null) {
            // getCode is signed, so a stored {0x00, 0x80} prints "Unknown Value -32768".
            labelToReturn = "Unknown Value " + getCode();
        } else {
            // Only MMB_INVALID_VALUE reaches this branch, and it prints "MMB Invalid Value -1".
            labelToReturn = concreteEnum.getLabel() + " " + getCode();
        }
        return labelToReturn;
    }

    @Override
    public int getMinLength() {
        return 2;
    }

    @Override
    public int getTypeLength(byte[] buffer, int offset) {
        return 2;
    }
}
