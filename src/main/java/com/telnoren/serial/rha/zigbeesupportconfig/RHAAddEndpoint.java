/*
 * Models the host-to-module frame with pair 0x01, 0x03 that adds a local endpoint. It carries the
 * endpoint ID, profile ID, device ID, device version, a server cluster array and a client cluster
 * array. Each constructor gives ARHAFrame the pair. The byte-array form sets the frame sequence,
 * keeps a copy of the bytes and calls parse, while the string forms call build.
 * updatePayloadObjects passes all six fields to setPayloadObjects in declaration order.
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZigBeeArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: adds a local endpoint with its server and client clusters.
 */
public class RHAAddEndpoint extends ARHAFrame {

    private UInt8 endpointID = new UInt8();
    private UInt16 profileID = new UInt16();
    private UInt16 deviceID = new UInt16();
    private UInt8 deviceVersion = new UInt8();
    /**
     * Both arrays have the element type ClusterID, so only their position tells them apart: the
     * server array is fifth and the client array sixth.
     */
    private ZigBeeArray<ClusterID> serverClusterList = new ZigBeeArray<>(ClusterID.class, 1);
    private ZigBeeArray<ClusterID> clientClusterList = new ZigBeeArray<>(ClusterID.class, 1);

    public RHAAddEndpoint() {
        super((byte) 0x01, (byte) 0x03);
    }

    public RHAAddEndpoint(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x03);
        setFrameSequence(frameSequence);
        // The bytes are copied so the caller's array stays separate, and parse runs after the
        // frame sequence is set.
        _payload = payload.clone();
        parse();
    }

    public RHAAddEndpoint(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x03);
        setFrameSequence(frameSequence);
        build(fields);
    }

    /**
     * This form never calls setFrameSequence, so the sequence stays at whatever ARHAFrame set.
     */
    public RHAAddEndpoint(String[] fields) {
        super((byte) 0x01, (byte) 0x03);
        build(fields);
    }

    /**
     * A capacity of 6 matches the six fields. Swapping the last two add calls would swap which
     * array comes first.
     */
    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(6);
        payloadObjs.add(endpointID);
        payloadObjs.add(profileID);
        payloadObjs.add(deviceID);
        payloadObjs.add(deviceVersion);
        payloadObjs.add(serverClusterList);
        payloadObjs.add(clientClusterList);
        setPayloadObjects(payloadObjs);
    }

    public UInt8 getEndpointID() {
        return endpointID;
    }

    public void setEndpointID(UInt8 endpointID) {
        this.endpointID = endpointID;
    }

    public UInt16 getProfileID() {
        return profileID;
    }

    public void setProfileID(UInt16 profileID) {
        this.profileID = profileID;
    }

    public UInt16 getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(UInt16 deviceID) {
        this.deviceID = deviceID;
    }

    public UInt8 getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(UInt8 deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    /**
     * Returns the live array rather than a copy, so adding cluster IDs through it changes this
     * frame.
     */
    public ZigBeeArray<ClusterID> getServerClusterList() {
        return serverClusterList;
    }

    public void setServerClusterList(ZigBeeArray<ClusterID> serverClusterList) {
        this.serverClusterList = serverClusterList;
    }

    public ZigBeeArray<ClusterID> getClientClusterList() {
        return clientClusterList;
    }

    public void setClientClusterList(ZigBeeArray<ClusterID> clientClusterList) {
        this.clientClusterList = clientClusterList;
    }
}
