/*
 * Models the local bootload abort frame, tagged 0xB0/0x13, whose payload is one EUI64 address.
 * Unlike the network commissioning frames it has no string constructors, only an empty one and one
 * that parses cloned bytes.
 */
package com.telnoren.serial.rha.otabootload;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.IEEEAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: drops the upload running on the module with this EUI64.
 */
public class RHALocalBootloadAbort extends ARHAFrame {

    private IEEEAddress eUI64 = new IEEEAddress();

    public RHALocalBootloadAbort() {
        super((byte) 0xB0, (byte) 0x13);
    }

    public RHALocalBootloadAbort(byte frameSequence, byte[] payload) {
        super((byte) 0xB0, (byte) 0x13);
        setFrameSequence(frameSequence);
        // A null payload throws NullPointerException at the clone, before parsing.
        _payload = payload.clone();
        parse();
    }

    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(1);
        payloadObjs.add(eUI64);
        setPayloadObjects(payloadObjs);
    }

    public IEEEAddress getEUI64() {
        return eUI64;
    }

    public void setEUI64(IEEEAddress eUI64) {
        this.eUI64 = eUI64;
    }
}
