/*
 * Holds the eleven fields of a ZCL broadcast request, from the broadcast address to the command
 * payload, and converts them to or from a frame through ARHAFrame. The byte-array constructor
 * copies and parses a payload, and the String-array constructors build from text fields.
 * updatePayloadObjects passes the fields to setPayloadObjects in payload order. The same two
 * constants appear in all four constructors, so changing them means editing each one.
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
 * Host to module: a ZCL command broadcast to a broadcast address. Answered by RHAZCLSendStatus (0x05/0x80).
 */
public class RHASendZCLBroadcast extends ARHAFrame {

    /**
     * Field initializers run once super(...) returns and before the constructor body, so these
     * objects exist before parse() or build() is called.
     */
    private NodeId broadcastAddress = new NodeId();
    private UInt8 destinationEndpoint = new UInt8();
    private UInt8 localEndpoint = new UInt8();
    private ClusterID clusterID = new ClusterID();
    /**
     * Unlike the unicast send frame, this one carries a radius and no encryption level between
     * clusterID and options. From frameControl on, the fields match the unicast and multicast
     * frames.
     */
    private UInt8 radius = new UInt8();
    private Bitmap8 options = new Bitmap8();
    private Bitmap8 frameControl = new Bitmap8();
    private UInt16 manufacturerCode = new UInt16();
    private UInt8 transactionSequenceNumber = new UInt8();
    private UInt8 commandID = new UInt8();
    private OctetString payload = new OctetString();

    public RHASendZCLBroadcast() {
        super((byte) 0x05, (byte) 0x01);
    }

    public RHASendZCLBroadcast(byte frameSequence, byte[] payload) {
        super((byte) 0x05, (byte) 0x01);
        setFrameSequence(frameSequence);
        // Here payload is the byte[] parameter, which hides the OctetString field of the same
        // name. The copy goes into the inherited _payload, so later writes to the caller's array
        // do not reach it, and a null array throws NullPointerException before parse().
        _payload = payload.clone();
        parse();
    }

    public RHASendZCLBroadcast(byte frameSequence, String[] fields) {
        super((byte) 0x05, (byte) 0x01);
        setFrameSequence(frameSequence);
        build(fields);
    }

    /**
     * This form never calls setFrameSequence, so the sequence stays as ARHAFrame left it after
     * construction.
     */
    public RHASendZCLBroadcast(String[] fields) {
        super((byte) 0x05, (byte) 0x01);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // The capacity of 11 matches the eleven adds below. The list order is the field order
        // setPayloadObjects receives, so inserting or moving a field changes what ARHAFrame gets.
        List<ASerialType> payloadObjs = new ArrayList<>(11);
        payloadObjs.add(broadcastAddress);
        payloadObjs.add(destinationEndpoint);
        payloadObjs.add(localEndpoint);
        payloadObjs.add(clusterID);
        payloadObjs.add(radius);
        payloadObjs.add(options);
        payloadObjs.add(frameControl);
        payloadObjs.add(manufacturerCode);
        payloadObjs.add(transactionSequenceNumber);
        payloadObjs.add(commandID);
        payloadObjs.add(payload);
        setPayloadObjects(payloadObjs);
    }

    public NodeId getBroadcastAddress() {
        return broadcastAddress;
    }

    /**
     * Swaps the field only. A list already given to setPayloadObjects keeps the previous NodeId
     * until updatePayloadObjects runs again.
     */
    public void setBroadcastAddress(NodeId broadcastAddress) {
        this.broadcastAddress = broadcastAddress;
    }

    public UInt8 getDestinationEndpoint() {
        return destinationEndpoint;
    }

    public void setDestinationEndpoint(UInt8 destinationEndpoint) {
        this.destinationEndpoint = destinationEndpoint;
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
