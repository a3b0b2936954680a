/*
 * Distinguishes a device connected locally from one connected remotely.
 */
package com.telnoren.gatewayapi.entity;

public enum DeviceConnectionType {
    LOCALLY_CONNECTED,
    REMOTELY_CONNECTED;
}
