/*
 * Models the local bootload block frame, tagged 0xB0/0x11, whose payload is a UInt32 offset
 * followed by an octet string of image data. It can be made empty or parsed from a cloned payload;
 * there is no string constructor.
 */
package com.telnoren.serial.rha.otabootload;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt32;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: the next block of the image being uploaded, at its offset in the image.
 */
public class RHALocalBootloadBlock extends ARHAFrame {

    private UInt32 offset = new UInt32();
    private OctetString data = new OctetString();

    public RHALocalBootloadBlock() {
        super((byte) 0xB0, (byte) 0x11);
    }

    public RHALocalBootloadBlock(byte frameSequence, byte[] payload) {
        super((byte) 0xB0, (byte) 0x11);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        // parse() runs on the clone, never on the caller's array.
        parse();
    }

    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(2);
        // Offset comes before data, so the octet string is the last field of the payload.
        payloadObjs.add(offset);
        payloadObjs.add(data);
        setPayloadObjects(payloadObjs);
    }

    public UInt32 getOffset() {
        return offset;
    }

    public void setOffset(UInt32 offset) {
        this.offset = offset;
    }

    public OctetString getData() {
        return data;
    }

    public void setData(OctetString data) {
        this.data = data;
    }
}
