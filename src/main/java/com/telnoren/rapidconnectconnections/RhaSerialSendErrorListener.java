package com.telnoren.rapidconnectconnections;

/**
 * Told when a frame could not be sent to the module.
 */
public interface RhaSerialSendErrorListener {

    void serialSendErrorCallback();
}
