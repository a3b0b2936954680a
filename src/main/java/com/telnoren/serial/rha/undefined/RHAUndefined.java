package com.telnoren.serial.rha.undefined;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.Data8;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame with any header pair whose payload is carried as raw bytes, unchanged.
 */
public class RHAUndefined extends ARHAFrame {

    public RHAUndefined(byte primaryHeader, byte secondaryHeader, byte frameSequence, byte[] payload) {
        super(primaryHeader, secondaryHeader);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
    }

    @Override
    protected void updatePayloadObjects() {
        // One byte per object, so the objects' bytes joined give the payload.
        List<ASerialType> payloadObjs = new ArrayList<>(_payload.length);
        for (byte b : _payload) {
            payloadObjs.add(new Data8(new byte[] {b}));
        }
        setPayloadObjects(payloadObjs);
    }
}
