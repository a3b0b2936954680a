/*
 * Models the module-to-host frame with pair 0x01, 0x87, whose whole payload is an array of
 * attribute IDs. Each constructor gives ARHAFrame the pair. The byte-array form sets the frame
 * sequence, copies the bytes and calls parse, while the string forms call build.
 * updatePayloadObjects hands a one-element list holding the array to setPayloadObjects.
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ZigBeeArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: the answer to RHAAttributeListRequest (0x01/0x07).
 */
public class RHAAttributeListResponse extends ARHAFrame {

    /**
     * The reply has no endpoint or cluster field, only the attribute IDs.
     */
    private ZigBeeArray<AttributeID> attributeList = new ZigBeeArray<>(AttributeID.class, 1);

    public RHAAttributeListResponse() {
        super((byte) 0x01, (byte) 0x87);
    }

    public RHAAttributeListResponse(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x87);
        setFrameSequence(frameSequence);
        // Cloning keeps the caller's array and _payload separate, and parse runs after the copy is
        // stored.
        _payload = payload.clone();
        parse();
    }

    public RHAAttributeListResponse(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x87);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAAttributeListResponse(String[] fields) {
        super((byte) 0x01, (byte) 0x87);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // The list holds one element, the array itself, not one entry per attribute ID.
        List<ASerialType> payloadObjs = new ArrayList<>(1);
        payloadObjs.add(attributeList);
        setPayloadObjects(payloadObjs);
    }

    public ZigBeeArray<AttributeID> getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(ZigBeeArray<AttributeID> attributeList) {
        this.attributeList = attributeList;
    }
}
