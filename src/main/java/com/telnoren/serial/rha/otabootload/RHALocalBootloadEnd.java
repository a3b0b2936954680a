/*
 * Declares the local bootload end frame, tagged 0xB0/0x12, with no payload fields and only two
 * constructors: an empty one and one that parses cloned bytes.
 */
package com.telnoren.serial.rha.otabootload;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: the whole image is sent, the module checks it.
 */
public class RHALocalBootloadEnd extends ARHAFrame {

    public RHALocalBootloadEnd() {
        super((byte) 0xB0, (byte) 0x12);
    }

    public RHALocalBootloadEnd(byte frameSequence, byte[] payload) {
        super((byte) 0xB0, (byte) 0x12);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    @Override
    protected void updatePayloadObjects() {
        // No entries, so there is nothing for parse() to read into.
        List<ASerialType> payloadObjs = new ArrayList<>(0);
        setPayloadObjects(payloadObjs);
    }
}
