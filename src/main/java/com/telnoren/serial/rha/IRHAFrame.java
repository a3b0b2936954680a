package com.telnoren.serial.rha;

import com.telnoren.serial.IFrame;

/**
 * A frame of the RHA serial protocol.
 */
public interface IRHAFrame extends IFrame {
}
