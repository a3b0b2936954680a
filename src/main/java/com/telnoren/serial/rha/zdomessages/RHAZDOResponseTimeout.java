/*
 * Models the module-to-host frame with pair 0x04, 0x86, whose only payload field is a transaction
 * sequence number. Each constructor passes the pair to ARHAFrame. The byte-array form then sets
 * the frame sequence, copies the bytes and calls parse, while the string forms call build.
 * updatePayloadObjects hands a one-element list to setPayloadObjects.
 */
package com.telnoren.serial.rha.zdomessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: no ZDO response came for the transaction sequence number.
 */
public class RHAZDOResponseTimeout extends ARHAFrame {

    /**
     * The only payload field, listed alone by updatePayloadObjects.
     */
    private UInt8 transactionSequenceNumber = new UInt8();

    public RHAZDOResponseTimeout() {
        super((byte) 0x04, (byte) 0x86);
    }

    public RHAZDOResponseTimeout(byte frameSequence, byte[] payload) {
        super((byte) 0x04, (byte) 0x86);
        setFrameSequence(frameSequence);
        // Cloning keeps later writes to the caller's array out of _payload.
        _payload = payload.clone();
        parse();
    }

    public RHAZDOResponseTimeout(byte frameSequence, String[] fields) {
        super((byte) 0x04, (byte) 0x86);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAZDOResponseTimeout(String[] fields) {
        super((byte) 0x04, (byte) 0x86);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // A capacity of 1 matches the single field added.
        List<ASerialType> payloadObjs = new ArrayList<>(1);
        payloadObjs.add(transactionSequenceNumber);
        setPayloadObjects(payloadObjs);
    }

    public UInt8 getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }

    public void setTransactionSequenceNumber(UInt8 transactionSequenceNumber) {
        this.transactionSequenceNumber = transactionSequenceNumber;
    }
}
