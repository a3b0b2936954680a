/*
 * Encodes the host query for the list of local endpoints; the frame has no payload fields. The
 * answer, RHAEndpointListResponse, uses the second id 0x84, which is this frame's 0x04 with the
 * top bit set. The constructors follow the shared pattern of cloning and parsing bytes or building
 * from text fields.
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: asks for the local endpoints. Answered by RHAEndpointListResponse (0x01/0x84).
 */
public class RHAEndpointListRequest extends ARHAFrame {

    public RHAEndpointListRequest() {
        super((byte) 0x01, (byte) 0x04);
    }

    public RHAEndpointListRequest(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x04);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHAEndpointListRequest(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x04);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAEndpointListRequest(String[] fields) {
        super((byte) 0x01, (byte) 0x04);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(0);
        setPayloadObjects(payloadObjs);
    }
}
