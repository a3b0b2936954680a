/*
 * Stores a one-byte direct-or-indirect code in the AZigBeeType base and maps it to a label through
 * the nested ConcreteDirectOrIndirectEnum table. A code goes through serialize into a one-byte
 * array that is handed to setBytes. It is read back through deserialize from the inherited value
 * field, which must then hold exactly one byte. Any byte is accepted. Only 0x00, 0x01 and 0xff
 * have labels, and every other code gets the placeholder text in getLabel and toString.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class DirectOrIndirectEnum extends AZigBeeType {

    /**
     * The same type ID is used by DeviceTypeEnum, DeviceUpdateEventEnum and Enum8.
     */
    private final static byte ZIGBEE_TYPE_ID = 0x30;

    /**
     * The default code is 0xff, the MMB_INVALID_VALUE constant.
     */
    public DirectOrIndirectEnum() {
        setCode(ConcreteDirectOrIndirectEnum.MMB_INVALID_VALUE.getCode());
    }

    public DirectOrIndirectEnum(byte value) {
        setCode(value);
    }

    private byte[] serialize(byte in) {
        byte[] bytes = new byte[1];
        for (int i = 0; i < bytes.length; i++) {
            // With one byte the shift is 8*0 = 0, so the input byte is copied unchanged.
            bytes[i] = (byte) (((in >> (8 * i)))&0xFF);
        }
        return bytes;
    }

    private byte deserialize(byte[] in) {
        byte value = 0;
        // This throws if the stored array is not one byte long, so every getter and toString
        // depends on it.
        if (1 != in.length) {
            throw new IllegalArgumentException("Byte Array must be 1 bytes");
        }
        for (int i = 0; i < in.length; i++) {
            // The mask widens the byte to 0..255, and += narrows it back. A stored 0xFF gives 255
            // and then -1, equal to (byte)0xff, so the lookup finds MMB_INVALID_VALUE.
            value += (((in[i] & 0xff) << (8 * i)));
        }
        return value;
    }

    public byte getValue() {
        return deserialize(value);
    }

    public void setValue(byte value) {
        byte[] bytes = serialize(value);
        setBytes(bytes);
    }

    public enum ConcreteDirectOrIndirectEnum {
        DIRECT((byte)0x00, "Direct"),
        INDIRECT((byte)0x01, "Indirect"),
        MMB_INVALID_VALUE((byte)0xff, "MMB Invalid Value");
    	
        private ConcreteDirectOrIndirectEnum(byte code, String label) {
            this.label = label;
            this.code = code;
        }

        /**
         * It is filled once from values() in the static block below. Lookups box the code to Byte,
         * and any unlisted code returns null.
         */
        private static Map<Byte, ConcreteDirectOrIndirectEnum> mapping = new HashMap<Byte, ConcreteDirectOrIndirectEnum>();

        static {
            for (ConcreteDirectOrIndirectEnum e : values()) {
                mapping.put(e.getCode(), e);
            }
        }

        public static ConcreteDirectOrIndirectEnum get(byte code) {
            return mapping.get(code);
        }

        private byte code;
        private String label;

        public byte getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }

    public static ConcreteDirectOrIndirectEnum getConcreteDirectOrIndirectEnum(byte code) {
        return ConcreteDirectOrIndirectEnum.get(code);
    }

    /**
     * This gives the same result as getValue.
     */
    public byte getCode() {
        return deserialize(value);
    }

    private void setCode(byte code) {
        byte[] bytes = serialize(code);
        setBytes(bytes);
    }

    public String getLabel() {
        ConcreteDirectOrIndirectEnum concreteEnum = ConcreteDirectOrIndirectEnum.get(getCode());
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
        ConcreteDirectOrIndirectEnum concreteEnum = ConcreteDirectOrIndirectEnum.get(getCode());
        String labelToReturn;
        if (concreteEnum == null) {
            // For example, a stored 0x02 prints "Unknown Value 2".
            labelToReturn = "Unknown Value " + getCode();
        } else {
            // For example, INDIRECT prints "Indirect 1", and MMB_INVALID_VALUE prints "MMB Invalid
            // Value -1" because getCode is signed.
            labelToReturn = concreteEnum.getLabel() + " " + getCode();
        }
        return labelToReturn;
    }

    @Override
    public int getMinLength() {
        return 1;
    }

    @Override
    public int getTypeLength(byte[] buffer, int offset) {
        return 1;
    }
}
