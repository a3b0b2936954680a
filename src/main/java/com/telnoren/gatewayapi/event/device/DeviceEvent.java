/*
 * Immutable pairing of a device with whether it was added or removed, as consumed by
 * DeviceEventHandler.onDeviceEvent.
 */
package com.telnoren.gatewayapi.event.device;

import com.telnoren.gatewayapi.entity.Device;

public class DeviceEvent {
    private final DeviceEventStatus status;
    private final Device device;

    public DeviceEvent(DeviceEventStatus status, Device device) {
        this.status = status;
        this.device = device;
    }

    public DeviceEventStatus getStatus() {
        return status;
    }

    public Device getDevice() {
        return device;
    }
}
