/*
 * Carries the module's answer as two one-byte fields, device function type then sleepy flag, in
 * the same order as RHADeviceTypeWrite. The payload constructor clones the bytes and parses them
 * into these fields, and the text constructors fill them through build(fields). The first id
 * matches the request, while the second, 0x81, is the request's 0x01 with the top bit set.
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: the answer to RHADeviceTypeRequest (0x01/0x01).
 */
public class RHADeviceTypeResponse extends ARHAFrame {

    private UInt8 deviceFunctionType = new UInt8();
    private UInt8 sleepy = new UInt8();

    public RHADeviceTypeResponse() {
        super((byte) 0x01, (byte) 0x81);
    }

    public RHADeviceTypeResponse(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x81);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHADeviceTypeResponse(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x81);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHADeviceTypeResponse(String[] fields) {
        super((byte) 0x01, (byte) 0x81);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // Function type precedes the sleepy flag; swapping them would swap what each getter
        // reports.
        List<ASerialType> payloadObjs = new ArrayList<>(2);
        payloadObjs.add(deviceFunctionType);
        payloadObjs.add(sleepy);
        setPayloadObjects(payloadObjs);
    }

    public UInt8 getDeviceFunctionType() {
        return deviceFunctionType;
    }

    public void setDeviceFunctionType(UInt8 deviceFunctionType) {
        this.deviceFunctionType = deviceFunctionType;
    }

    public UInt8 getSleepy() {
        return sleepy;
    }

    public void setSleepy(UInt8 sleepy) {
        this.sleepy = sleepy;
    }
}
