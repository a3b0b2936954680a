/*
 * Maps a ZigBee device ID, optionally with its application profile, to a pair of group and type
 * names. A Light Link profile always yields one shared Light entry in the lighting group; any
 * other or absent profile falls back to a lookup by device ID.
 */
package com.telnoren.rotarrandevicemodel;

import java.util.Optional;

import belrarix.zigbee.ZigBee;

public class DeviceFunctionType {

    private static final DeviceFunctionType LIGHT = new DeviceFunctionType(ZigBee.DeviceProfileGroup.LIGHTING.toString(), "Light");

    private final String deviceGroup;
    private final String deviceType;

    private DeviceFunctionType(String group, String type){
        this.deviceGroup = group;
        this.deviceType = type;
    }

    public String getDeviceGroup() {
        return deviceGroup;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Only the type is printed, so entries from different groups can print the same text.
     */
    public String toString(){
        return deviceType;
    }

    /**
     * An ID the ZigBee table does not know gives Unknown for both fields; a known ID without a
     * profile group keeps group Unknown but takes the ID's name as its type. Each call returns a
     * new instance.
     */
    static DeviceFunctionType getDeviceFunctionTypeFromZigbee(short id){
        String deviceGroup = "Unknown";
        String deviceType = "Unknown";
        ZigBee.DeviceID deviceId = ZigBee.DeviceID.getInstance(id);
        if(deviceId != null) {
            deviceType = deviceId.toString();
            Optional<ZigBee.DeviceProfileGroup> deviceProfileGroup = deviceId.getDeviceProfileGroup();
            if (deviceProfileGroup.isPresent()) {
                deviceGroup = deviceProfileGroup.get().toString();
            }
        }
        return new DeviceFunctionType(deviceGroup, deviceType);
    }

    static DeviceFunctionType getDeviceFunctionTypeFromZigbee(Optional<ZigBee.ApplicationProfile> optionalProfile, short deviceId){
        if(optionalProfile.isPresent()){
            return getDeviceFunctionTypeFromZigbee(optionalProfile.get(), deviceId);
        }
        return getDeviceFunctionTypeFromZigbee(deviceId);
    }

    private static DeviceFunctionType getDeviceFunctionTypeFromZigbee(ZigBee.ApplicationProfile appProfile, short deviceId){
        switch (appProfile){
            case ZIGBEE_LIGHT_LINK:
                // The same instance is returned for every Light Link device, whatever its device
                // ID.
                return LIGHT;
            default:
                return getDeviceFunctionTypeFromZigbee(deviceId);
        }
    }



}
