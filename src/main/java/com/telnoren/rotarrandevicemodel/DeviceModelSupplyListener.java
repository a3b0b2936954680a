/*
 * Callback for models being added to or removed from a DeviceModelTable.
 */
package com.telnoren.rotarrandevicemodel;

public interface DeviceModelSupplyListener {

    public enum DeviceModelSupplyEnum {
        ADD,
        REMOVE;
    }

    public void deviceModelSupplyEvent(DeviceModel deviceModel, DeviceModelSupplyEnum update);

}
