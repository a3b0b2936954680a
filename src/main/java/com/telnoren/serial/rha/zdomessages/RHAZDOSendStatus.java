/*
 * Models the module-to-host frame with pair 0x04, 0x80, the pair named in RHASendZDOUnicast's
 * class doc. It holds a send-status byte and a transaction sequence number. The constructors pass
 * the pair to ARHAFrame, then either set the frame sequence, copy the bytes and call parse, or
 * call build. updatePayloadObjects lists the two fields for setPayloadObjects.
 */
package com.telnoren.serial.rha.zdomessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: the send status of a ZDO unicast or broadcast, matched by frame sequence. It
 * reports the transaction sequence number the module gave the request.
 */
public class RHAZDOSendStatus extends ARHAFrame {

    /**
     * The first byte is named sendStatus here but status in RHAZCLSendStatus and
     * RHAZDOAPSAcknowledgement, so its getter is getSendStatus, not getStatus.
     */
    private UInt8 sendStatus = new UInt8();
    private UInt8 transactionSequenceNumber = new UInt8();

    public RHAZDOSendStatus() {
        super((byte) 0x04, (byte) 0x80);
    }

    public RHAZDOSendStatus(byte frameSequence, byte[] payload) {
        super((byte) 0x04, (byte) 0x80);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHAZDOSendStatus(byte frameSequence, String[] fields) {
        super((byte) 0x04, (byte) 0x80);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAZDOSendStatus(String[] fields) {
        super((byte) 0x04, (byte) 0x80);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // The send status goes first and the sequence number second, the same order as the other
        // two-field status frames.
        List<ASerialType> payloadObjs = new ArrayList<>(2);
        payloadObjs.add(sendStatus);
        payloadObjs.add(transactionSequenceNumber);
        setPayloadObjects(payloadObjs);
    }

    public UInt8 getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(UInt8 sendStatus) {
        this.sendStatus = sendStatus;
    }

    public UInt8 getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }

    public void setTransactionSequenceNumber(UInt8 transactionSequenceNumber) {
        this.transactionSequenceNumber = transactionSequenceNumber;
    }
}
