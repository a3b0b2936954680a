package com.telnoren.serial.rha.otabootload;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt32;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: starts the upload of a new image for the module itself, of this size, made by
 * this manufacturer. The module answers each local bootload frame with an RHAStatusResponse, or
 * with an RHAError with a local bootload error.
 */
public class RHALocalBootloadStart extends ARHAFrame {

    private UInt32 imageSize = new UInt32();
    private UInt16 manufacturerCode = new UInt16();

    public RHALocalBootloadStart() {
        super((byte) 0xB0, (byte) 0x10);
    }

    public RHALocalBootloadStart(byte frameSequence, byte[] payload) {
        super((byte) 0xB0, (byte) 0x10);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(2);
        payloadObjs.add(imageSize);
        payloadObjs.add(manufacturerCode);
        setPayloadObjects(payloadObjs);
    }

    public UInt32 getImageSize() {
        return imageSize;
    }

    public void setImageSize(UInt32 imageSize) {
        this.imageSize = imageSize;
    }

    public UInt16 getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(UInt16 manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }
}
