package com.telnoren.rapidconnectdevice.zigbee;

import belrarix.utilities.SerialUtil;
import com.telnoren.serial.types.UInt16;

/**
 * Thrown when the payload of a response for the given command cannot be parsed.
 */
public class PayloadParseException extends Exception {

    public PayloadParseException(byte[] payload, UInt16 commandId) {
        super(String.format("Malformed payload for command 0x%04X: %s", commandId.getValue(), SerialUtil.toHexString(payload)));
    }
}
