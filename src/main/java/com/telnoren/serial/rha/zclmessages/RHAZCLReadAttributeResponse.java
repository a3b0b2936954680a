/*
 * Holds a remote node's address, endpoint, cluster and one attribute response record, and converts
 * them to or from a frame through ARHAFrame. The byte-array constructor copies and parses a
 * payload, and the String-array constructors build from text fields. updatePayloadObjects gives
 * setPayloadObjects the five fields in payload order, with the record last.
 */
package com.telnoren.serial.rha.zclmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AttributeResponseRecord;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: an attribute read from a remote cluster.
 */
public class RHAZCLReadAttributeResponse extends ARHAFrame {

    private NodeId nodeID = new NodeId();
    private UInt8 endpoint = new UInt8();
    private ClusterID clusterID = new ClusterID();
    /**
     * Same UInt8 position after clusterID as in RHAReceivedWriteAttribute.
     */
    private UInt8 clusterServerClient = new UInt8();
    /**
     * One AttributeResponseRecord object fills the last list entry; whatever it holds internally
     * is handled by that type.
     */
    private AttributeResponseRecord attributeResponseRecord = new AttributeResponseRecord();

    public RHAZCLReadAttributeResponse() {
        super((byte) 0x05, (byte) 0x88);
    }

    public RHAZCLReadAttributeResponse(byte frameSequence, byte[] payload) {
        super((byte) 0x05, (byte) 0x88);
        setFrameSequence(frameSequence);
        // The copy keeps _payload independent of the caller's array. A null payload throws
        // NullPointerException before parse().
        _payload = payload.clone();
        parse();
    }

    public RHAZCLReadAttributeResponse(byte frameSequence, String[] fields) {
        super((byte) 0x05, (byte) 0x88);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAZCLReadAttributeResponse(String[] fields) {
        super((byte) 0x05, (byte) 0x88);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // The capacity of 5 matches the five adds. setPayloadObjects receives them in this order,
        // so the record must stay after clusterServerClient for the layout to keep its current
        // sequence.
        List<ASerialType> payloadObjs = new ArrayList<>(5);
        payloadObjs.add(nodeID);
        payloadObjs.add(endpoint);
        payloadObjs.add(clusterID);
        payloadObjs.add(clusterServerClient);
        payloadObjs.add(attributeResponseRecord);
        setPayloadObjects(payloadObjs);
    }

    public NodeId getNodeID() {
        return nodeID;
    }

    public void setNodeID(NodeId nodeID) {
        this.nodeID = nodeID;
    }

    public UInt8 getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(UInt8 endpoint) {
        this.endpoint = endpoint;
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

    public AttributeResponseRecord getAttributeResponseRecord() {
        return attributeResponseRecord;
    }

    public void setAttributeResponseRecord(AttributeResponseRecord attributeResponseRecord) {
        // A setter swaps only the field. The list built by updatePayloadObjects keeps the previous
        // record until that method runs again.
        this.attributeResponseRecord = attributeResponseRecord;
    }
}
