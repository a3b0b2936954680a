/*
 * Encodes the host query for one endpoint's descriptor, with the endpoint id as its only field.
 * The answer, RHAEndpointDescriptorResponse, has the second id 0x85, which is this frame's 0x05
 * with the top bit set. The endpoint ids to ask about can come from RHAEndpointListResponse. The
 * payload constructor clones and parses bytes, and the text constructors go through build(fields).
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: asks for one local endpoint. Answered by RHAEndpointDescriptorResponse (0x01/0x85).
 */
public class RHAEndpointDescriptorRequest extends ARHAFrame {

    /**
     * Starts as a fresh UInt8, so the field is not null before parse() or build(fields) fills it.
     */
    private UInt8 endpointID = new UInt8();

    public RHAEndpointDescriptorRequest() {
        super((byte) 0x01, (byte) 0x05);
    }

    public RHAEndpointDescriptorRequest(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x05);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHAEndpointDescriptorRequest(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x05);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAEndpointDescriptorRequest(String[] fields) {
        super((byte) 0x01, (byte) 0x05);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(1);
        payloadObjs.add(endpointID);
        setPayloadObjects(payloadObjs);
    }

    public UInt8 getEndpointID() {
        return endpointID;
    }

    public void setEndpointID(UInt8 endpointID) {
        this.endpointID = endpointID;
    }
}
