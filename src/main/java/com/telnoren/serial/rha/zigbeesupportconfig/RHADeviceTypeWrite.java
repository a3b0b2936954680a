/*
 * Encodes the host command that sets the device function type and the sleepy flag as two one-byte
 * fields. It uses the second id 0x00, one below the query RHADeviceTypeRequest, and its fields
 * come in the same order as in RHADeviceTypeResponse. The constructors follow the common pattern:
 * clone and parse received bytes, or build from text fields.
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: sets the device function type (0 coordinator or router, 1 end device) and sleepy flag.
 */
public class RHADeviceTypeWrite extends ARHAFrame {

    private UInt8 deviceFunctionType = new UInt8();
    private UInt8 sleepy = new UInt8();

    public RHADeviceTypeWrite() {
        super((byte) 0x01, (byte) 0x00);
    }

    public RHADeviceTypeWrite(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x00);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHADeviceTypeWrite(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x00);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHADeviceTypeWrite(String[] fields) {
        super((byte) 0x01, (byte) 0x00);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // The list is rebuilt from the current fields on each call, so an object that a setter
        // swaps in is picked up only when this runs again.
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
