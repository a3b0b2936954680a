/*
 * Models a module-to-host frame that carries a status byte followed by a transaction sequence
 * number. Each constructor first hands the pair 0x05, 0x80 to ARHAFrame. The byte-array form then
 * records the frame sequence, keeps a copy of the bytes in _payload and calls parse. The string
 * forms call build instead. updatePayloadObjects passes the two fields to setPayloadObjects in a
 * fixed order.
 */
package com.telnoren.serial.rha.zclmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: the send status of a ZCL unicast, broadcast or multicast, matched by frame sequence.
 */
public class RHAZCLSendStatus extends ARHAFrame {

    private UInt8 status = new UInt8();
    private UInt8 transactionSequenceNumber = new UInt8();

    public RHAZCLSendStatus() {
        super((byte) 0x05, (byte) 0x80);
    }

    public RHAZCLSendStatus(byte frameSequence, byte[] payload) {
        super((byte) 0x05, (byte) 0x80);
        setFrameSequence(frameSequence);
        // clone copies the array, so later writes by the caller to its own array do not reach
        // _payload.
        _payload = payload.clone();
        parse();
    }

    public RHAZCLSendStatus(byte frameSequence, String[] fields) {
        super((byte) 0x05, (byte) 0x80);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAZCLSendStatus(String[] fields) {
        super((byte) 0x05, (byte) 0x80);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // A capacity of 2 matches the two fields added. Status goes before the sequence number,
        // and swapping the two add calls swaps their positions in the list handed on.
        List<ASerialType> payloadObjs = new ArrayList<>(2);
        payloadObjs.add(status);
        payloadObjs.add(transactionSequenceNumber);
        setPayloadObjects(payloadObjs);
    }

    public UInt8 getStatus() {
        return status;
    }

    public void setStatus(UInt8 status) {
        this.status = status;
    }

    public UInt8 getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }

    public void setTransactionSequenceNumber(UInt8 transactionSequenceNumber) {
        this.transactionSequenceNumber = transactionSequenceNumber;
    }
}
