/*
 * Holds a single-byte status code and maps it to a readable label. The inner enum lists the known
 * codes, and a static map from code to constant is built once when the enum loads. The outer
 * object stores the code through setBytes and reads it back from the stored value. Any byte can be
 * stored; a code with no matching constant still round-trips and is reported as an unknown value.
 * The encoded size is always one byte.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class ZCLStatusEnum extends AZigBeeType {

    /**
     * Each constant pairs a wire code with a display label; the codes are all distinct, so each
     * code resolves to at most one constant.
     */
    public static enum ConcreteZCLStatusEnum {
            SUCCESS((byte) 0x00, "Success"),
            FAILURE((byte) 0x01, "Failure"),
            NOT_AUTHORIZED((byte) 0x7e, "Not Authorized"),
            RESERVED_FIELD_NOT_ZERO((byte) 0x7f, "Reserved Field Not Zero"),
            MALFORMED_COMMAND((byte) 0x80, "Malformed Command"),
            UNSUPPORTED_CLUSTER_COMMAND((byte) 0x81, "Unsupported Cluster Command"),
            UNSUPPORTED_GENERAL_COMMAND((byte) 0x82, "Unsupported General Command"),
            UNSUPPORTED_MANUFACTURER_CLUSTER_COMMAND((byte) 0x83,
                    "Unsupported Manufacturer Cluster Command"),
            UNSUPPORTED_MANUFACTURER_GENERAL_COMMAND((byte) 0x84,
                    "Unsupported Manufacturer General Command"),
            INVALID_FIELD((byte) 0x85, "Invalid Field"),
            UNSUPPORTED_ATTRIBUTE((byte) 0x86, "Unsupported Attribute"),
            INVALID_VALUE((byte) 0x87, "Invalid Value"),
            READ_ONLY((byte) 0x88, "Read Only"),
            INSUFFICIENT_SPACE((byte) 0x89, "Insufficient Space"),
            DUPLICATE_EXISTS((byte) 0x8a, "Duplicate Exists"),
            NOT_FOUND((byte) 0x8b, "Not Found"),
            UNREPORTABLE_ATTRIBUTE((byte) 0x8c, "Unreportable Attribute"),
            INVALID_DATA_TYPE((byte) 0x8d, "Invalid Data Type"),
            INVALID_SELECTOR((byte) 0x8e, "Invalid Selector"),
            WRITE_ONLY((byte) 0x8f, "Write Only"),
            INCONSISTENT_STARTUP_STATE((byte) 0x90, "Inconsistent Startup State"),
            DEFINED_OUT_OF_BAND((byte) 0x91, "Defined Out of Band"),
            INCONSISTENT((byte) 0x92, "Inconsistent"),
            ACTION_DENIED((byte) 0x93, "Action Denied"),
            TIMEOUT((byte) 0x94, "Timeout"),
            ABORT((byte) 0x95, "Abort"),
            INVALID_IMAGE((byte) 0x96, "Invalid Image"),
            WAIT_FOR_DATA((byte) 0x97, "Wait for Data"),
            NO_IMAGE_AVAILABLE((byte) 0x98, "No Image Available"),
            REQUIRE_MODE_IMAGE((byte) 0x99, "Require Mode Image"),
            HARDWARE_FAILURE((byte) 0xc0, "Hardware Failure"),
            SOFTWARE_FAILURE((byte) 0xc1, "Software Failure"),
            CALIBRATION_ERROR((byte) 0xc2, "Calibration Error"),
            MMB_INVALID_VALUE((byte) 0xff, "MMB Invalid Value");

        /**
         * Byte keys are boxed, so lookups by a primitive byte through get match by value.
         */
        private static Map<Byte, ConcreteZCLStatusEnum> mapping = new HashMap<Byte, ConcreteZCLStatusEnum>();

        static {
            for (ConcreteZCLStatusEnum e : ConcreteZCLStatusEnum.values()) {
                mapping.put(e.getCode(), e);
            }
        }

        private String label;
        private byte code;

        private ConcreteZCLStatusEnum(byte code, String label) {
            this.label = label;
            this.code = code;
        }

        /**
         * Returns null for any code not listed, e.g. 0x02.
         */
        public static ConcreteZCLStatusEnum get(byte v) {
            return mapping.get(v);
        }

        public byte getCode() {
            return this.code;
        }

        public String getLabel() {
            return this.label;
        }
    }

    /**
     * Default constructor - Value of invalid
     */
    public ZCLStatusEnum() {
        // The default is 0xff, the code of MMB_INVALID_VALUE.
        this.setCode(ConcreteZCLStatusEnum.MMB_INVALID_VALUE.getCode());
    }

    /**
     * Constructor with status code
     * 
     * @param code
     *            The status code to be placed in this object
     */
    public ZCLStatusEnum(byte code) {
        this.setCode(code);
    }

    private byte[] serialize(byte v) {
        byte[] ba = new byte[1];
        for (int i = 0; i < 1; i++) {
            // Shifting by zero and masking keeps the byte as is, so the stored byte equals the
            // code passed in.
            ba[i] = (byte) ((v >> (8 * i)) & 0xff);
        }
        return ba;
    }

    private byte deserialize(byte[] v) {
        byte val = 0;
        if (1 != v.length) {
            throw new IllegalArgumentException("Byte Array must be 1 bytes");
        }
        for (int i = 0; i < 1; i++) {
            // The compound assignment narrows back to byte, so a stored 0x80 comes back as -128,
            // not 128.
            val += ((v[i] & 0xFF) << (8 * i));
        }
        return val;
    }

    /**
     * Returns the status code
     * 
     * @return The status code
     */
    public byte getValue() {
        return deserialize(this.value);
    }

    /**
     * Sets the status code
     * 
     * @param v
     *            status code to be placed in this object
     */
    public void setValue(byte v) {
        // No range or membership check: codes missing from the enum are stored as is.
        byte[] ba = serialize(v);
        setBytes(ba);
    }

    public static ConcreteZCLStatusEnum getConcreteZCLStatusEnum(byte v) {
        return ConcreteZCLStatusEnum.get(v);
    }

    public byte getCode() {
        // Same result as getValue; both read the single stored byte.
        return deserialize(this.value);
    }

    private void setCode(byte v) {
        byte[] ba = serialize(v);
        setBytes(ba);
    }

    /**
     * Get a label associated with this object
     * 
     * @return String label
     */
    public String getLabel() {
        // For an unknown code the label is "Unknown Value " with a trailing space and no code
        // appended.
        ConcreteZCLStatusEnum e = ConcreteZCLStatusEnum.get(getCode());

        String s;
        if (e == null) {
            s = "Unknown Value ";
        } else {
            s = e.getLabel();
        }
        return s;
    }

    public byte getZigBeeTypeId() {
        return 48;
    }

    public String toString() {
        ConcreteZCLStatusEnum e = ConcreteZCLStatusEnum.get(getCode());

        String s;
        if (e == null) {
            // The code is printed as a signed byte, e.g. 0x80 prints "Malformed Command -128" and
            // an unknown 0x02 prints "Unknown Value 2".
            s = "Unknown Value " + getCode();
        } else {
            s = e.getLabel() + " " + getCode();
        }
        return s;
    }

    @Override
    public int getMinLength() {
        return 1;
    }

    @Override
    public int getTypeLength(byte[] ba, int offset) {
        // Fixed one-byte width, so the buffer and offset are not read.
        return 1;
    }
}
