/*
 * Describes a connected module by pairing its module-info response with address, EUI-64, firmware
 * and hardware fields, using "Unknown" where a value is missing. The EUI-64 getter falls back to
 * the connection's source name, and equality extends the superclass check with the module-info
 * response.
 */
package com.telnoren.rapidconnectconnections;

import com.telnoren.dialogues.events.EventSupplierInfo;
import com.telnoren.serial.rha.utility.RHAModuleInfoResponse;

import java.util.Objects;

public class DeviceConnectionInfo extends EventSupplierInfo {

    private static final long serialVersionUID = -2884203704498661892L;
    public static final String UNKNOWN = "Unknown";
    public final RHAModuleInfoResponse moduleInfoResponse;

    public DeviceConnectionInfo(RHAModuleInfoResponse moduleInfoResponse, String address, String eui64,
            String firmwareVersion, String hardwareType, DeviceConnection connection) {
        super(address, eui64, UNKNOWN, firmwareVersion, hardwareType, UNKNOWN, connection);
        // Together with the second constructor, which creates a fresh response, this keeps
        // moduleInfoResponse non-null for equals and hashCode.
        Objects.requireNonNull(moduleInfoResponse);
        this.moduleInfoResponse = moduleInfoResponse;
    }

    public DeviceConnectionInfo(DeviceConnection connection) {
        super("NOADDRESS", UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, connection);
        this.moduleInfoResponse = new RHAModuleInfoResponse();
    }

    public boolean isThread() {
        return false;
    }

    @Override
    public String getEUI64() {
        // For a DeviceConnection the source name is its connection name, so a distinct identifier
        // is still returned.
        if (eui64.equals(UNKNOWN)) {
            return eventSupplier.getSourceName();
        } else {
            return eui64;
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = super.equals(obj);
        // The response is compared only after the superclass fields match.
        if (result && obj instanceof DeviceConnectionInfo) {
            DeviceConnectionInfo info = (DeviceConnectionInfo)obj;
            result &= this.moduleInfoResponse.equals(info.moduleInfoResponse);
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Folds in the response so that objects equal under equals also share a hash.
        result = 31 * result + moduleInfoResponse.hashCode();
        return result;
    }
}
