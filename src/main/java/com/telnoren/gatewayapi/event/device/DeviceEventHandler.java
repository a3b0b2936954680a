/*
 * Callback contract for receiving device added or removed events.
 */
package com.telnoren.gatewayapi.event.device;

public interface DeviceEventHandler {
    void onDeviceEvent(DeviceEvent event);
}
