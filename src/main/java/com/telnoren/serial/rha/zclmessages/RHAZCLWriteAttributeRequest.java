/*
 * Models the host-to-module frame with pair 0x05, 0x03 that writes attributes on a remote cluster.
 * It holds the destination node, destination endpoint, cluster ID, a server/client byte and a list
 * of attribute write records. Each constructor gives ARHAFrame the frame pair. The byte-array form
 * sets the frame sequence, stores a copy of the bytes and calls parse, while the string forms call
 * build. updatePayloadObjects lists the five field objects for setPayloadObjects in declaration
 * order, with the record list last.
 */
package com.telnoren.serial.rha.zclmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AttributeWriteRecord;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.SerialList;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: writes attributes of a remote cluster. Answered by RHAZCLWriteAttributeResponse (0x05/0x83).
 */
public class RHAZCLWriteAttributeRequest extends ARHAFrame {

    private NodeId destinationNodeID = new NodeId();
    private UInt8 destinationEndpoint = new UInt8();
    private ClusterID clusterID = new ClusterID();
    private UInt8 clusterServerClient = new UInt8();
    /**
     * Field initializers run after super() returns and before the rest of each constructor body,
     * so all five objects exist by the time parse or build is called.
     */
    private SerialList<AttributeWriteRecord> attributeWriteRecordList = new SerialList<>(AttributeWriteRecord.class, 1);

    public RHAZCLWriteAttributeRequest() {
        super((byte) 0x05, (byte) 0x03);
    }

    /**
     * The frame sequence is set before parse runs. The payload is copied, so the caller's array
     * and _payload stay separate.
     */
    public RHAZCLWriteAttributeRequest(byte frameSequence, byte[] payload) {
        super((byte) 0x05, (byte) 0x03);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHAZCLWriteAttributeRequest(byte frameSequence, String[] fields) {
        super((byte) 0x05, (byte) 0x03);
        setFrameSequence(frameSequence);
        build(fields);
    }

    /**
     * This form never calls setFrameSequence, so the frame sequence stays at whatever ARHAFrame
     * set. Use the two-argument form when a specific sequence is needed.
     */
    public RHAZCLWriteAttributeRequest(String[] fields) {
        super((byte) 0x05, (byte) 0x03);
        build(fields);
    }

    /**
     * The list is a fresh snapshot of the current field objects. A field that a setter replaces
     * afterwards is not in it until this method runs again.
     */
    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(5);
        payloadObjs.add(destinationNodeID);
        payloadObjs.add(destinationEndpoint);
        payloadObjs.add(clusterID);
        payloadObjs.add(clusterServerClient);
        payloadObjs.add(attributeWriteRecordList);
        setPayloadObjects(payloadObjs);
    }

    public NodeId getDestinationNodeID() {
        return destinationNodeID;
    }

    public void setDestinationNodeID(NodeId destinationNodeID) {
        this.destinationNodeID = destinationNodeID;
    }

    public UInt8 getDestinationEndpoint() {
        return destinationEndpoint;
    }

    public void setDestinationEndpoint(UInt8 destinationEndpoint) {
        this.destinationEndpoint = destinationEndpoint;
    }

    public ClusterID getClusterID() {
        return clusterID;
    }

    public void setClusterID(ClusterID clusterID) {
        this.clusterID = clusterID;
    }

    public UInt8 getClusterServerClient() {
        return clusterServerClient;
    }

    public void setClusterServerClient(UInt8 clusterServerClient) {
        this.clusterServerClient = clusterServerClient;
    }

    /**
     * Returns the live list rather than a copy, so adding records through it changes this frame.
     */
    public SerialList<AttributeWriteRecord> getAttributeWriteRecordList() {
        return attributeWriteRecordList;
    }

    public void setAttributeWriteRecordList(SerialList<AttributeWriteRecord> attributeWriteRecordList) {
        this.attributeWriteRecordList = attributeWriteRecordList;
    }
}
