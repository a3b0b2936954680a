/*
 * Stores a one-byte device type code in the AZigBeeType base and maps it to a label through the
 * nested ConcreteDeviceTypeEnum table. A code goes through serialize into a one-byte array that is
 * handed to setBytes. It is read back through deserialize from the inherited value field, which
 * must then hold exactly one byte. Any byte is accepted as a code. A code missing from the table
 * is still stored and read back, but getLabel and toString give it placeholder text.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class DeviceTypeEnum extends AZigBeeType {

    /**
     * The same type ID is used by DeviceUpdateEventEnum, DirectOrIndirectEnum and Enum8.
     */
    private final static byte ZIGBEE_TYPE_ID = 0x30;

    /**
     * The default code is 0xff, the UNKNOWN constant.
     */
    public DeviceTypeEnum() {
        setCode(ConcreteDeviceTypeEnum.UNKNOWN.getCode());
    }

    public DeviceTypeEnum(byte value) {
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
        // This throws if the stored array is not one byte long, so getValue, getCode, getLabel and
        // toString all depend on it.
        if (1 != in.length) {
            throw new IllegalArgumentException("Byte Array must be 1 bytes");
        }
        for (int i = 0; i < in.length; i++) {
            // The mask widens the byte to 0..255, and += narrows it back. A stored 0xFF gives 255
            // and then -1, which equals (byte)0xff, so the lookup finds UNKNOWN.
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

    public enum ConcreteDeviceTypeEnum {
        COORDINATOR((byte)0x00, "Coordinator"),
        ROUTER((byte)0x01, "Router"),
        END_DEVICE((byte)0x02, "End Device"),
        SLEEPY_END_DEVICE((byte)0x03, "Sleepy End Device"),
    	UNKNOWN((byte)0xff, "Unknown");
    	
        private ConcreteDeviceTypeEnum(byte code, String label) {
            this.label = label;
            this.code = code;
        }

        /**
         * It is filled once from values() in the static block below. Lookups box the code to Byte,
         * and a code with no constant returns null.
         */
        private static Map<Byte, ConcreteDeviceTypeEnum> mapping = new HashMap<Byte, ConcreteDeviceTypeEnum>();

        static {
            for (ConcreteDeviceTypeEnum e : values()) {
                mapping.put(e.getCode(), e);
            }
        }

        public static ConcreteDeviceTypeEnum get(byte code) {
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

    public static ConcreteDeviceTypeEnum getConcreteDeviceTypeEnum(byte code) {
        return ConcreteDeviceTypeEnum.get(code);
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
        ConcreteDeviceTypeEnum concreteEnum = ConcreteDeviceTypeEnum.get(getCode());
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
        ConcreteDeviceTypeEnum concreteEnum = ConcreteDeviceTypeEnum.get(getCode());
        String labelToReturn;
        if (concreteEnum == null) {
            // getCode is a signed byte, so an unlisted stored 0x80 prints "Unknown Value -128".
            labelToReturn = "Unknown Value " + getCode();
        } else {
            // For example, UNKNOWN prints "Unknown -1" and ROUTER prints "Router 1".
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
