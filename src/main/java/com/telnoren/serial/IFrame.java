package com.telnoren.serial;

/**
 * A frame as it goes over the serial line.
 */
public interface IFrame {

    /**
     * The whole encoded frame, frame sequence number at index 3.
     */
    byte[] getBytes();
}
