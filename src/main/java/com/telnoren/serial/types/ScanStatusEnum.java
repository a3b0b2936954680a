/*
 * Holds a scan outcome byte in Enum8 and resolves it to a readable label through the nested enum's
 * static code table, falling back to an unknown label for a code the table does not list.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

/**
 * One-byte outcome of a network scan.
 */
public class ScanStatusEnum extends Enum8 {
    public enum ConcreteScanStatusEnum {
        SCAN_COMPLETED_SUCCESSFULLY((byte) 0x00, "Scan Completed Successfully"),
        BUSY_OR_UNABLE_TO_INITIATE_SCAN((byte) 0x01, "Busy or Unable to Initiate Scan"),
        MMB_INVALID_VALUE((byte) 0xFF, "MMB Invalid Value");

        private static final Map<Byte, ConcreteScanStatusEnum> mapping = new HashMap<>();

        static {
            for (ConcreteScanStatusEnum e : values()) {
                mapping.put(e.getCode(), e);
            }
        }

        private final byte code;
        private final String label;

        ConcreteScanStatusEnum(byte code, String label) {
            this.code = code;
            this.label = label;
        }

        public static ConcreteScanStatusEnum get(byte v) {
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
    public ScanStatusEnum() {
        super();
    }

    public ScanStatusEnum(byte code) {
        super(code);
    }

    @Override
    public String getLabel() {
        ConcreteScanStatusEnum e = ConcreteScanStatusEnum.get(getCode());
        // Null from the lookup, for example for code 0x05, becomes the fallback label.
        return null == e ? "Unknown Value " : e.getLabel();
    }

    @Override
    public String toString() {
        // trim drops the fallback's trailing space, and the byte appends as a signed decimal, so
        // 0x01 prints as "Busy or Unable to Initiate Scan 1" and 0xFF ends in -1.
        return getLabel().trim() + " " + getCode();
    }
}
