/*
 * Holds the identity details of one event supplier: its address, EUI64, firmware and hardware IDs
 * and versions, and the MMBEventSupplier itself. The constructor rejects any null argument and
 * stores every field as final. Because of this, equals and hashCode can dereference fields without
 * null checks, and toString can be computed once and cached. Equality and hashing use the six
 * strings only, never the event supplier. isAccessible tests the address against the NO_ADDRESS
 * marker.
 */
package com.telnoren.dialogues.events;

import java.io.Serializable;
import java.util.Objects;

/**
 * Event Supplier Info
 */
public class EventSupplierInfo implements Serializable {

    /**
     * Declared explicitly so that Java serialization checks against this fixed value rather than
     * one computed from the class structure.
     */
    private static final long serialVersionUID = -4080923868193523596L;

    /**
     * unable to access address
     */
    public static final String NO_ADDRESS = "NOADDRESS";

    /**
     * unable to communicate with, doesn't respond
     */
    public static final String NOT_FOUND = "NOTFOUND";

    /**
     * Fields are public and final, so reading a field directly and calling its getter give the
     * same value.
     */
    public final String address;
    public final String eui64;
    public final String firmwareId;
    public final String firmwareVersion;
    public final String hardwareId;
    public final String hardwareVersion;
    public final MMBEventSupplier eventSupplier;
    /**
     * Built once in the constructor; since every field it uses is final, it cannot go out of date.
     */
    private final String tostring;

    /**
     * Conversion Info
     *
     * @param address SPI Address, Modbus Address, UART_Std Serial Port
     * @param eui64 EUI64 Address
     * @param firmwareId Firmware Identifier
     * @param firmwareVersion     Firmware Version
     * @param hardwareId   Hardware Identifier
     * @param hardwareVersion     HardwareVersion
     * @param eventSupplier event supplier
     */
    public EventSupplierInfo(
            String address,
            String eui64,
            String firmwareId,
            String firmwareVersion,
            String hardwareId,
            String hardwareVersion,
            MMBEventSupplier eventSupplier)
    {
        // Any null argument throws NullPointerException before a field is set, which is what lets
        // equals, hashCode and toString skip null handling.
        Objects.requireNonNull(address);
        Objects.requireNonNull(eui64);
        Objects.requireNonNull(firmwareId);
        Objects.requireNonNull(firmwareVersion);
        Objects.requireNonNull(hardwareId);
        Objects.requireNonNull(hardwareVersion);
        Objects.requireNonNull(eventSupplier);
        this.address = address;
        this.eui64 = eui64;
        this.firmwareId = firmwareId;
        this.firmwareVersion = firmwareVersion;
        this.hardwareId = hardwareId;
        this.hardwareVersion = hardwareVersion;
        this.eventSupplier = eventSupplier;
        // Joins the six strings with hyphens in declaration order; for example, fields a, b, c, d,
        // e and f give "a-b-c-d-e-f". The event supplier is left out.
        tostring = String.format("%s-%s-%s-%s-%s-%s",
                this.address,
                this.eui64,
                this.firmwareId,
                this.firmwareVersion,
                this.hardwareId,
                this.hardwareVersion);
    }


    public String getAddress() {
        return address;
    }

    public String getEUI64() {
        return eui64;
    }

    public String getFirmwareId() {
        return firmwareId;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareID() {
        return hardwareId;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public MMBEventSupplier getEventSupplier() {
        return eventSupplier;
    }

    /**
     * Only the NO_ADDRESS marker makes this false; an address equal to NOT_FOUND still counts as
     * accessible.
     */
    public boolean isAccessible(){
        return !NO_ADDRESS.equals(address);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null){
            return false;
        }
        // instanceof also accepts subclasses. The event supplier is not compared, so two infos
        // with the same six strings but different suppliers are equal.
        if (obj instanceof EventSupplierInfo) {
            final EventSupplierInfo o = (EventSupplierInfo) obj;
            return
                    o.address.equals(address) &&
                            o.eui64.equals(eui64) &&
                            o.firmwareId.equals(firmwareId) &&
                            o.firmwareVersion.equals(firmwareVersion) &&
                            o.hardwareId.equals(hardwareId) &&
                            o.hardwareVersion.equals(hardwareVersion);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals, in the same order, using multiplier 31. Equal
        // objects therefore always hash equally, and the event supplier never affects the hash.
        int result = address.hashCode();
        result = 31 * result + eui64.hashCode();
        result = 31 * result + firmwareId.hashCode();
        result = 31 * result + firmwareVersion.hashCode();
        result = 31 * result + hardwareId.hashCode();
        result = 31 * result + hardwareVersion.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return tostring;
    }


}
