/*
 * Encodes the host frame that clears the endpoint configuration; it has no payload fields, so the
 * frame id pair and the optional frame sequence are all it sets. The constructors follow the same
 * pattern as the other frames: the payload form clones and parses the given bytes, and the text
 * forms go through build(fields).
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: clears every configured endpoint.
 */
public class RHAClearEndpointConfig extends ARHAFrame {

    public RHAClearEndpointConfig() {
        super((byte) 0x01, (byte) 0x02);
    }

    public RHAClearEndpointConfig(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x02);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHAClearEndpointConfig(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x02);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAClearEndpointConfig(String[] fields) {
        super((byte) 0x01, (byte) 0x02);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(0);
        setPayloadObjects(payloadObjs);
    }
}
