package com.telnoren.serial.types;

/**
 * One-byte scan duration exponent of a network scan request. The default is the invalid value
 * 0xFF.
 */
public class ScanDurationEnum extends Enum8 {
    public ScanDurationEnum() {
        super();
    }

    public ScanDurationEnum(byte value) {
        super(value);
    }
}
