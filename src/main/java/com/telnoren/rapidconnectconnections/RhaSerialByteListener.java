package com.telnoren.rapidconnectconnections;

/**
 * Given the raw bytes read from the port, before they are parsed.
 */
public interface RhaSerialByteListener {

    void receiveBytes(byte[] bytes);
}
