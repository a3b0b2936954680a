/*
 * Models the host-to-module frame with pair 0x01, 0x07, which names a local endpoint, cluster ID
 * and server/client byte. Each constructor gives ARHAFrame the pair. The byte-array form sets the
 * frame sequence, copies the bytes and calls parse, while the string forms call build.
 * updatePayloadObjects lists the three fields for setPayloadObjects in declaration order.
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: asks for the attributes of a local cluster. Answered by RHAAttributeListResponse (0x01/0x87).
 */
public class RHAAttributeListRequest extends ARHAFrame {

    private UInt8 endpointID = new UInt8();
    private ClusterID clusterID = new ClusterID();
    /**
     * This field is third in the payload list, after the endpoint and cluster ID.
     */
    private UInt8 clusterServerClient = new UInt8();

    public RHAAttributeListRequest() {
        super((byte) 0x01, (byte) 0x07);
    }

    /**
     * The frame sequence is set first, then the bytes are copied into _payload and parse is
     * called.
     */
    public RHAAttributeListRequest(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x07);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHAAttributeListRequest(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x07);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAAttributeListRequest(String[] fields) {
        super((byte) 0x01, (byte) 0x07);
        build(fields);
    }

    /**
     * A capacity of 3 matches the three fields. This is the same leading order RHAAttributeRequest
     * uses before its attribute ID.
     */
    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(3);
        payloadObjs.add(endpointID);
        payloadObjs.add(clusterID);
        payloadObjs.add(clusterServerClient);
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
}
