package com.telnoren.serial.types;

/**
 * One-byte device role of a Thread network status. No role codes are named; the default is the
 * invalid value 0xFF.
 */
public class DeviceRoleEnum extends Enum8 {
    public DeviceRoleEnum() {
        super();
    }
}
