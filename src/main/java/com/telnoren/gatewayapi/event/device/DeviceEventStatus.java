package com.telnoren.gatewayapi.event.device;

/**
 * The two kinds of device change a DeviceEvent reports.
 */
public enum DeviceEventStatus {
    DEVICE_ADDED,
    DEVICE_REMOVED
}
