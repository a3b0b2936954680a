/*
 * Holds the ten fields of a passthrough ZCL message and converts them to or from a frame through
 * ARHAFrame. The byte-array constructor copies and parses a payload, and the String-array
 * constructors build from text fields. updatePayloadObjects hands the fields to setPayloadObjects
 * in payload order. Field types and order are the same as in RHAZCLResponseReceived; the two
 * differ only in the second constant passed to ARHAFrame.
 */
package com.telnoren.serial.rha.zclmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: a ZCL command registered for passthrough, laid out as RHAZCLResponseReceived.
 */
public class RHAZCLPassthroughMessage extends ARHAFrame {

    /**
     * Field initializers run before the constructor body, so every field is a fresh object when
     * parse() or build() is called.
     */
    private NodeId sourceNodeID = new NodeId();
    private UInt8 sourceEndpoint = new UInt8();
    private UInt8 localEndpoint = new UInt8();
    private ClusterID clusterID = new ClusterID();
    /**
     * After clusterID comes encryptionLevel directly, with no options or radius. The layout is the
     * unicast send frame's layout without options, and with source instead of destination fields.
     */
    private UInt8 encryptionLevel = new UInt8();
    private Bitmap8 frameControl = new Bitmap8();
    private UInt16 manufacturerCode = new UInt16();
    private UInt8 transactionSequenceNumber = new UInt8();
    private UInt8 commandID = new UInt8();
    private OctetString payload = new OctetString();

    public RHAZCLPassthroughMessage() {
        super((byte) 0x05, (byte) 0x87);
    }

    public RHAZCLPassthroughMessage(byte frameSequence, byte[] payload) {
        super((byte) 0x05, (byte) 0x87);
        setFrameSequence(frameSequence);
        // Here payload is the byte[] parameter, which hides the OctetString field. clone() keeps
        // _payload apart from the caller's array, and a null argument throws NullPointerException
        // before parse().
        _payload = payload.clone();
        parse();
    }

    public RHAZCLPassthroughMessage(byte frameSequence, String[] fields) {
        super((byte) 0x05, (byte) 0x87);
        setFrameSequence(frameSequence);
        build(fields);
    }

    /**
     * Without setFrameSequence, the sequence is whatever ARHAFrame holds after construction.
     */
    public RHAZCLPassthroughMessage(String[] fields) {
        super((byte) 0x05, (byte) 0x87);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // The capacity of 10 matches the adds. The add order is the order setPayloadObjects
        // receives, and it must stay in step with the field list above for the layout described
        // here to hold.
        List<ASerialType> payloadObjs = new ArrayList<>(10);
        payloadObjs.add(sourceNodeID);
        payloadObjs.add(sourceEndpoint);
        payloadObjs.add(localEndpoint);
        payloadObjs.add(clusterID);
        payloadObjs.add(encryptionLevel);
        payloadObjs.add(frameControl);
        payloadObjs.add(manufacturerCode);
        payloadObjs.add(transactionSequenceNumber);
        payloadObjs.add(commandID);
        payloadObjs.add(payload);
        setPayloadObjects(payloadObjs);
    }

    public NodeId getSourceNodeID() {
        return sourceNodeID;
    }

    public void setSourceNodeID(NodeId sourceNodeID) {
        this.sourceNodeID = sourceNodeID;
    }

    public UInt8 getSourceEndpoint() {
        return sourceEndpoint;
    }

    public void setSourceEndpoint(UInt8 sourceEndpoint) {
        this.sourceEndpoint = sourceEndpoint;
    }

    public UInt8 getLocalEndpoint() {
        return localEndpoint;
    }

    public void setLocalEndpoint(UInt8 localEndpoint) {
        this.localEndpoint = localEndpoint;
    }

    public ClusterID getClusterID() {
        return clusterID;
    }

    public void setClusterID(ClusterID clusterID) {
        this.clusterID = clusterID;
    }

    public UInt8 getEncryptionLevel() {
        return encryptionLevel;
    }

    public void setEncryptionLevel(UInt8 encryptionLevel) {
        this.encryptionLevel = encryptionLevel;
    }

    public Bitmap8 getFrameControl() {
        return frameControl;
    }

    public void setFrameControl(Bitmap8 frameControl) {
        this.frameControl = frameControl;
    }

    public UInt16 getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(UInt16 manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public UInt8 getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }

    public void setTransactionSequenceNumber(UInt8 transactionSequenceNumber) {
        this.transactionSequenceNumber = transactionSequenceNumber;
    }

    public UInt8 getCommandID() {
        return commandID;
    }

    public void setCommandID(UInt8 commandID) {
        this.commandID = commandID;
    }

    /**
     * Returns the live OctetString, not a copy, so edits to it change this frame's field.
     */
    public OctetString getPayload() {
        return payload;
    }

    /**
     * Only the field changes. A list already given to setPayloadObjects keeps the old object until
     * updatePayloadObjects runs again.
     */
    public void setPayload(OctetString payload) {
        this.payload = payload;
    }
}
