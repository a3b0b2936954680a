/*
 * Holds the eleven fields of a ZCL group send and converts them to or from a frame through
 * ARHAFrame. The byte-array constructor copies and parses a payload, and the String-array
 * constructors build from text fields. updatePayloadObjects hands the fields to setPayloadObjects
 * in payload order. All four constructors repeat the same two constants for ARHAFrame, so a change
 * has to be made in each.
 */
package com.telnoren.serial.rha.zclmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: a ZCL command to a group. Answered by RHAZCLSendStatus (0x05/0x80).
 */
public class RHASendZCLMulticast extends ARHAFrame {

    /**
     * The target is a plain UInt16 group, where the unicast and broadcast frames use a NodeId.
     * Field initializers run before parse() or build(), so every field is a fresh object when
     * those are called.
     */
    private UInt16 groupID = new UInt16();
    private UInt8 localEndpoint = new UInt8();
    private ClusterID clusterID = new ClusterID();
    private UInt8 radius = new UInt8();
    /**
     * groupID and nonMemberRadius are the two fields this frame has that the unicast and broadcast
     * send frames lack.
     */
    private UInt8 nonMemberRadius = new UInt8();
    private Bitmap8 options = new Bitmap8();
    private Bitmap8 frameControl = new Bitmap8();
    private UInt16 manufacturerCode = new UInt16();
    private UInt8 transactionSequenceNumber = new UInt8();
    private UInt8 commandID = new UInt8();
    private OctetString payload = new OctetString();

    public RHASendZCLMulticast() {
        super((byte) 0x05, (byte) 0x02);
    }

    public RHASendZCLMulticast(byte frameSequence, byte[] payload) {
        super((byte) 0x05, (byte) 0x02);
        setFrameSequence(frameSequence);
        // payload here is the byte[] parameter, which hides the OctetString field. clone() makes
        // the inherited _payload independent of the caller's array, and a null argument throws
        // NullPointerException before parse().
        _payload = payload.clone();
        parse();
    }

    public RHASendZCLMulticast(byte frameSequence, String[] fields) {
        super((byte) 0x05, (byte) 0x02);
        setFrameSequence(frameSequence);
        build(fields);
    }

    /**
     * No setFrameSequence call here, so the sequence is whatever ARHAFrame holds after
     * construction.
     */
    public RHASendZCLMulticast(String[] fields) {
        super((byte) 0x05, (byte) 0x02);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // The capacity of 11 matches the adds. The order of the adds is the order
        // setPayloadObjects receives, so reordering them changes the field sequence ARHAFrame is
        // given.
        List<ASerialType> payloadObjs = new ArrayList<>(11);
        payloadObjs.add(groupID);
        payloadObjs.add(localEndpoint);
        payloadObjs.add(clusterID);
        payloadObjs.add(radius);
        payloadObjs.add(nonMemberRadius);
        payloadObjs.add(options);
        payloadObjs.add(frameControl);
        payloadObjs.add(manufacturerCode);
        payloadObjs.add(transactionSequenceNumber);
        payloadObjs.add(commandID);
        payloadObjs.add(payload);
        setPayloadObjects(payloadObjs);
    }

    public UInt16 getGroupID() {
        return groupID;
    }

    public void setGroupID(UInt16 groupID) {
        this.groupID = groupID;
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

    public UInt8 getRadius() {
        return radius;
    }

    public void setRadius(UInt8 radius) {
        this.radius = radius;
    }

    public UInt8 getNonMemberRadius() {
        return nonMemberRadius;
    }

    /**
     * Replaces the field only. A list built earlier by updatePayloadObjects keeps the old object
     * until that method runs again.
     */
    public void setNonMemberRadius(UInt8 nonMemberRadius) {
        this.nonMemberRadius = nonMemberRadius;
    }

    public Bitmap8 getOptions() {
        return options;
    }

    public void setOptions(Bitmap8 options) {
        this.options = options;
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

    public OctetString getPayload() {
        return payload;
    }

    public void setPayload(OctetString payload) {
        this.payload = payload;
    }
}
