/*
 * Holds a device EUI64, an install code and a status, and moves that status in and out of a
 * DefaultRecord's property store. Only the status can change after construction.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.serial.rha.utility.RHAStatusResponse;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.InstallCode;
import com.telnoren.serial.types.StatusEnum;

public class NetworkInstallCodeInfo {
    
    public static final String NETWORK_INSTALL_CODE_INFO = "NetworkInstallCodeInfo";
    
    public final IEEEAddress eui64;
    public final InstallCode installCode;
    /**
     * The one non-final field; setStatus replaces it.
     */
    private StatusEnum status;


    public NetworkInstallCodeInfo() {       
        this.eui64 = new IEEEAddress();
        this.installCode = new InstallCode();
        this.status = new StatusEnum();
    }

    /**
     * Used for status-only results: the EUI64 and install code are fresh default objects, not
     * values from a response.
     */
    public NetworkInstallCodeInfo(StatusEnum status) {       
        this.eui64 = new IEEEAddress();
        this.installCode = new InstallCode();
        this.status = status;
    }
    
    public NetworkInstallCodeInfo(IEEEAddress eui64, InstallCode installCode) {
        this.eui64 = eui64;  
        this.installCode = installCode;
        this.status = new StatusEnum();
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    public StatusEnum getStatus() {
        return status;
    }

    /**
     * Stores only the response status; the stored instance carries default EUI64 and install code
     * objects.
     */
    public static void setNetworkInstallCodeInfo(DefaultRecord record, RHAStatusResponse response,
        Object memberId, Object... propertyIds) {
        StatusEnum status = response.getStatus();
        
        record.storeProperty(new NetworkInstallCodeInfo(status), memberId, propertyIds);
    }
    
    /**
     * Returns a new all-default instance when nothing is stored, and throws ClassCastException if
     * another type is stored under these keys.
     */
    public static NetworkInstallCodeInfo getNetworkInstallCodeInfo(DefaultRecord record, Object memberId, Object... propertyIds) {
        return (NetworkInstallCodeInfo) record.getProperty(memberId, propertyIds).orElse(new NetworkInstallCodeInfo());
    }
    
   
}
