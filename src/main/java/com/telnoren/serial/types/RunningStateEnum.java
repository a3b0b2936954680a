/*
 * Wraps the one-byte running state in Enum8 and turns its code into a readable label through the
 * nested enum's code table; a code outside that table reads as unknown rather than failing.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

/**
 * One-byte running state that the module reports in its start-up sync request.
 */
public class RunningStateEnum extends Enum8 {
    public enum ConcreteRunningStateEnum {
        STARTING_UP((byte) 0x00, "Starting Up"),
        ALREADY_RUNNING((byte) 0x01, "Already Running"),
        MMB_INVALID_VALUE((byte) 0xFF, "MMB Invalid Value");

        private static final Map<Byte, ConcreteRunningStateEnum> mapping = new HashMap<>();

        static {
            for (ConcreteRunningStateEnum e : values()) {
                mapping.put(e.getCode(), e);
            }
        }

        private final byte code;
        private final String label;

        ConcreteRunningStateEnum(byte code, String label) {
            this.code = code;
            this.label = label;
        }

        public static ConcreteRunningStateEnum get(byte v) {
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
    public RunningStateEnum() {
        super();
    }

    public RunningStateEnum(byte code) {
        super(code);
    }

    @Override
    public String getLabel() {
        ConcreteRunningStateEnum e = ConcreteRunningStateEnum.get(getCode());
        // A code with no constant, such as 0x02, gets the fallback label, whose trailing space
        // toString trims again.
        return null == e ? "Unknown Value " : e.getLabel();
    }

    @Override
    public String toString() {
        // The byte is appended as a signed decimal, so code 0xFF prints as "MMB Invalid Value -1".
        return getLabel().trim() + " " + getCode();
    }
}
