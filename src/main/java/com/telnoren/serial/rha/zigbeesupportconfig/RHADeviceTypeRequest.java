/*
 * Encodes the host query for the device type; the frame has no payload fields. Its answer,
 * RHADeviceTypeResponse, uses the second id 0x81, which is this frame's 0x01 with the top bit set.
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: asks for the device type. Answered by RHADeviceTypeResponse (0x01/0x81).
 */
public class RHADeviceTypeRequest extends ARHAFrame {

    public RHADeviceTypeRequest() {
        super((byte) 0x01, (byte) 0x01);
    }

    public RHADeviceTypeRequest(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x01);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHADeviceTypeRequest(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x01);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHADeviceTypeRequest(String[] fields) {
        super((byte) 0x01, (byte) 0x01);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // An empty list, so there are no fields for parse() or build(fields) to fill.
        List<ASerialType> payloadObjs = new ArrayList<>(0);
        setPayloadObjects(payloadObjs);
    }
}
