/*
 * Models the module-to-host frame with pair 0x04, 0x85, which carries a ZDO response: sender node
 * ID, ZDO command ID, transaction sequence number and an octet string payload. The constructors
 * pass the pair to ARHAFrame. They then either set the frame sequence, copy the raw bytes and call
 * parse, or call build with string fields. updatePayloadObjects passes the four field objects to
 * setPayloadObjects in declaration order.
 */
package com.telnoren.serial.rha.zdomessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: a ZDO response, matched by ZDO transaction sequence number.
 */
public class RHAZDOResponseReceived extends ARHAFrame {

    private NodeId senderNodeID = new NodeId();
    private UInt16 zDOCommandID = new UInt16();
    private UInt8 transactionSequenceNumber = new UInt8();
    /**
     * This OctetString field shares its name with the byte[] parameter of the parsing constructor,
     * which shadows it there.
     */
    private OctetString payload = new OctetString();

    public RHAZDOResponseReceived() {
        super((byte) 0x04, (byte) 0x85);
    }

    /**
     * Inside this constructor, payload is the byte[] argument, so clone copies the raw bytes into
     * _payload. The field is not touched here.
     */
    public RHAZDOResponseReceived(byte frameSequence, byte[] payload) {
        super((byte) 0x04, (byte) 0x85);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHAZDOResponseReceived(byte frameSequence, String[] fields) {
        super((byte) 0x04, (byte) 0x85);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAZDOResponseReceived(String[] fields) {
        super((byte) 0x04, (byte) 0x85);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // A capacity of 4 matches the four fields. The sequence number sits third and the
        // OctetString last.
        List<ASerialType> payloadObjs = new ArrayList<>(4);
        payloadObjs.add(senderNodeID);
        payloadObjs.add(zDOCommandID);
        payloadObjs.add(transactionSequenceNumber);
        payloadObjs.add(payload);
        setPayloadObjects(payloadObjs);
    }

    public NodeId getSenderNodeID() {
        return senderNodeID;
    }

    public void setSenderNodeID(NodeId senderNodeID) {
        this.senderNodeID = senderNodeID;
    }

    public UInt16 getZDOCommandID() {
        return zDOCommandID;
    }

    public void setZDOCommandID(UInt16 zDOCommandID) {
        this.zDOCommandID = zDOCommandID;
    }

    public UInt8 getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }

    public void setTransactionSequenceNumber(UInt8 transactionSequenceNumber) {
        this.transactionSequenceNumber = transactionSequenceNumber;
    }

    /**
     * Returns the live OctetString held in the field, not the raw bytes kept in _payload.
     */
    public OctetString getPayload() {
        return payload;
    }

    public void setPayload(OctetString payload) {
        this.payload = payload;
    }
}
