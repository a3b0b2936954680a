/*
 * Keeps one install-code entry in the record's property store under the key
 * NetworkInstallCodeInfo: the constructor seeds an empty entry, setInstallCode replaces it with
 * the EUI64 and install code from an add-device-by-install-code message, and getInstallCodeInfo
 * reads it back.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.serial.rha.securityconfig.RHAAddDeviceByInstallCode;
import com.telnoren.serial.types.InstallCode;

public class NetworkInstallCodeRecord extends DefaultRecord<NetworkInstallCodeRecord>
{
    public NetworkInstallCodeRecord(String name, DefaultRecordCallback<NetworkInstallCodeRecord> eventHandler)
    {
        super(name, eventHandler);
        storeProperty(new NetworkInstallCodeInfo(), this, "NetworkInstallCodeInfo");
    }

    public void setInstallCode(RHAAddDeviceByInstallCode addDeviceByInstallCode)
    {
        storeProperty(new NetworkInstallCodeInfo(addDeviceByInstallCode.getEUI64(), new InstallCode(addDeviceByInstallCode.getInstallCode().getBytes())), this, "NetworkInstallCodeInfo");
    }

    public NetworkInstallCodeInfo getInstallCodeInfo()
    {
        // Calling get() relies on the entry seeded in the constructor; this key string must match
        // the one used there and in setInstallCode.
        return (NetworkInstallCodeInfo) getProperty(this, "NetworkInstallCodeInfo").get();
    }
}
