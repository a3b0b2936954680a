package com.telnoren.rapidconnectconnections;

/**
 * Told when a connection opens or closes.
 */
public interface DeviceConnectionStatusListener {

    void connectionStatusCallback(Boolean connected);
}
