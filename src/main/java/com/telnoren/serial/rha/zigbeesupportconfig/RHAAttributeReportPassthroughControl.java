/*
 * Models the host-to-module frame with pair 0x01, 0x0B, whose whole payload is one control byte.
 * Each constructor gives ARHAFrame the pair. The byte-array form sets the frame sequence, copies
 * the bytes and calls parse, while the string forms call build. updatePayloadObjects hands the
 * single field to setPayloadObjects.
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: turns the passthrough of attribute reports on or off.
 */
public class RHAAttributeReportPassthroughControl extends ARHAFrame {

    /**
     * The only payload field, listed alone by updatePayloadObjects.
     */
    private UInt8 attributePassthroughControl = new UInt8();

    public RHAAttributeReportPassthroughControl() {
        super((byte) 0x01, (byte) 0x0B);
    }

    public RHAAttributeReportPassthroughControl(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x0B);
        setFrameSequence(frameSequence);
        // The array is copied before parse runs, so later changes by the caller do not reach
        // _payload.
        _payload = payload.clone();
        parse();
    }

    public RHAAttributeReportPassthroughControl(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x0B);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAAttributeReportPassthroughControl(String[] fields) {
        super((byte) 0x01, (byte) 0x0B);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // A capacity of 1 matches the single field added.
        List<ASerialType> payloadObjs = new ArrayList<>(1);
        payloadObjs.add(attributePassthroughControl);
        setPayloadObjects(payloadObjs);
    }

    public UInt8 getAttributePassthroughControl() {
        return attributePassthroughControl;
    }

    public void setAttributePassthroughControl(UInt8 attributePassthroughControl) {
        this.attributePassthroughControl = attributePassthroughControl;
    }
}
