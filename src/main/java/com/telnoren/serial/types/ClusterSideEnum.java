/*
 * Wraps a one-byte cluster side code and turns it into a label through the nested lookup enum.
 * ConcreteClusterSideEnum builds a byte-to-constant map once in its static block. getLabel() looks
 * the current code up there, and toString() appends the code to the trimmed label.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

/**
 * One-byte cluster side of a ZCL exchange: client 0x00, server 0x01.
 */
public class ClusterSideEnum extends Enum8 {
    public enum ConcreteClusterSideEnum {
        CLIENT((byte) 0x00, "Client"),
        SERVER((byte) 0x01, "Server");

        /**
         * Keys are boxed Byte values, so a lookup must pass a byte; an int key would never match.
         */
        private static final Map<Byte, ConcreteClusterSideEnum> mapping = new HashMap<>();

        static {
            for (ConcreteClusterSideEnum e : values()) {
                mapping.put(e.getCode(), e);
            }
        }

        private final byte code;
        private final String label;

        ConcreteClusterSideEnum(byte code, String label) {
            this.code = code;
            this.label = label;
        }

        public static ConcreteClusterSideEnum get(byte v) {
            return mapping.get(v);
        }

        public byte getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Defaults to the invalid value 0xFF.
     */
    public ClusterSideEnum() {
        super();
    }

    public ClusterSideEnum(byte code) {
        super(code);
    }

    @Override
    public String getLabel() {
        ConcreteClusterSideEnum e = ConcreteClusterSideEnum.get(getCode());
        // Codes with no constant get a fallback label; toString() trims its trailing space, so
        // code 0x02 prints as Unknown Value 2.
        return null == e ? "Unknown Value " : e.getLabel();
    }

    @Override
    public String toString() {
        return getLabel().trim() + " " + getCode();
    }
}
