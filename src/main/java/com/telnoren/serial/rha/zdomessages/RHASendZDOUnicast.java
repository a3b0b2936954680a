/*
 * Models the host-to-module frame with pair 0x04, 0x00 that sends a ZDO command to one node. It
 * carries the destination node ID, ZDO command ID, options bitmap, transaction sequence number and
 * an octet string payload. Each constructor gives ARHAFrame the pair. The byte-array form sets the
 * frame sequence, copies the bytes into _payload and calls parse, while the string forms call
 * build. updatePayloadObjects passes the five field objects to setPayloadObjects in declaration
 * order.
 */
package com.telnoren.serial.rha.zdomessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: a ZDO command to one node. Answered by RHAZDOSendStatus (0x04/0x80).
 */
public class RHASendZDOUnicast extends ARHAFrame {

    private NodeId destinationNodeID = new NodeId();
    private UInt16 zDOCommandID = new UInt16();
    private Bitmap8 options = new Bitmap8();
    private UInt8 transactionSequenceNumber = new UInt8();
    /**
     * This OctetString field has the same name as the byte[] parameter of the parsing constructor.
     * Inside that constructor, the bare name payload means the parameter.
     */
    private OctetString payload = new OctetString();

    public RHASendZDOUnicast() {
        super((byte) 0x04, (byte) 0x00);
    }

    /**
     * Here payload is the byte[] argument, which shadows the field, so payload.clone() copies the
     * raw bytes and not the OctetString. The order is: frame sequence first, then the copy, then
     * parse.
     */
    public RHASendZDOUnicast(byte frameSequence, byte[] payload) {
        super((byte) 0x04, (byte) 0x00);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHASendZDOUnicast(byte frameSequence, String[] fields) {
        super((byte) 0x04, (byte) 0x00);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHASendZDOUnicast(String[] fields) {
        super((byte) 0x04, (byte) 0x00);
        build(fields);
    }

    /**
     * The command ID sits between the node ID and the options. The OctetString payload is added
     * last, after the four fixed fields.
     */
    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(5);
        payloadObjs.add(destinationNodeID);
        payloadObjs.add(zDOCommandID);
        payloadObjs.add(options);
        payloadObjs.add(transactionSequenceNumber);
        payloadObjs.add(payload);
        setPayloadObjects(payloadObjs);
    }

    public NodeId getDestinationNodeID() {
        return destinationNodeID;
    }

    public void setDestinationNodeID(NodeId destinationNodeID) {
        this.destinationNodeID = destinationNodeID;
    }

    public UInt16 getZDOCommandID() {
        return zDOCommandID;
    }

    public void setZDOCommandID(UInt16 zDOCommandID) {
        this.zDOCommandID = zDOCommandID;
    }

    public Bitmap8 getOptions() {
        return options;
    }

    public void setOptions(Bitmap8 options) {
        this.options = options;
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
