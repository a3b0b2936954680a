/*
 * Decodes the module's list of endpoint ids, held as a single ZigBeeArray of UInt8 that is the
 * frame's only payload field. Its second id 0x84 is RHAEndpointListRequest's 0x04 with the top bit
 * set. Each id it returns can be placed in an RHAEndpointDescriptorRequest. The payload
 * constructor clones and parses bytes, and the text constructors go through build(fields).
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZigBeeArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: the answer to RHAEndpointListRequest (0x01/0x04).
 */
public class RHAEndpointListResponse extends ARHAFrame {

    private ZigBeeArray<UInt8> endpointIDList = new ZigBeeArray<>(UInt8.class, 1);

    public RHAEndpointListResponse() {
        super((byte) 0x01, (byte) 0x84);
    }

    public RHAEndpointListResponse(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x84);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHAEndpointListResponse(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x84);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAEndpointListResponse(String[] fields) {
        super((byte) 0x01, (byte) 0x84);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(1);
        payloadObjs.add(endpointIDList);
        setPayloadObjects(payloadObjs);
    }

    /**
     * Returns the field itself, so edits made through it change this frame's list.
     */
    public ZigBeeArray<UInt8> getEndpointIDList() {
        return endpointIDList;
    }

    public void setEndpointIDList(ZigBeeArray<UInt8> endpointIDList) {
        this.endpointIDList = endpointIDList;
    }
}
