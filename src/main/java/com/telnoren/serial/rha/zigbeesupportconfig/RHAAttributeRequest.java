/*
 * Models the host-to-module frame with pair 0x01, 0x08 that asks for one attribute by endpoint ID,
 * cluster ID, server/client byte and attribute ID. Each constructor gives ARHAFrame the pair. The
 * byte-array form sets the frame sequence, copies the bytes and calls parse, while the string
 * forms call build. updatePayloadObjects passes the four fields to setPayloadObjects in
 * declaration order.
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: asks for one local attribute. Answered by RHAAttributeResponse (0x01/0x88).
 */
public class RHAAttributeRequest extends ARHAFrame {

    private UInt8 endpointID = new UInt8();
    private ClusterID clusterID = new ClusterID();
    private UInt8 clusterServerClient = new UInt8();
    /**
     * The attribute ID follows the same three leading fields that RHAAttributeListRequest carries.
     */
    private AttributeID attributeID = new AttributeID();

    public RHAAttributeRequest() {
        super((byte) 0x01, (byte) 0x08);
    }

    /**
     * The frame sequence is set first, then a copy of the bytes goes into _payload, and parse runs
     * last.
     */
    public RHAAttributeRequest(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x08);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHAAttributeRequest(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x08);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAAttributeRequest(String[] fields) {
        super((byte) 0x01, (byte) 0x08);
        build(fields);
    }

    /**
     * A capacity of 4 matches the four fields, with the attribute ID last.
     */
    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(4);
        payloadObjs.add(endpointID);
        payloadObjs.add(clusterID);
        payloadObjs.add(clusterServerClient);
        payloadObjs.add(attributeID);
        setPayloadObjects(payloadObjs);
    }

    public UInt8 getEndpointID() {
        return endpointID;
    }

    public void setEndpointID(UInt8 endpointID) {
        this.endpointID = endpointID;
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
     * Returns the live field object, so changing it changes this frame.
     */
    public AttributeID getAttributeID() {
        return attributeID;
    }

    public void setAttributeID(AttributeID attributeID) {
        this.attributeID = attributeID;
    }
}
