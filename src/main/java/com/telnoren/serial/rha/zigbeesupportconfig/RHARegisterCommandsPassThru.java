/*
 * Encodes the host command that registers a list of command ids on one cluster of one local
 * endpoint. The cluster is addressed the same way as in RHAAttributeWrite: endpoint id, cluster id
 * and a one-byte server/client field. The command ids follow as a ZigBeeArray of UInt8. Every
 * constructor passes the id pair 0x01/0x0A; the payload form clones and parses bytes, and the text
 * forms use build(fields).
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZigBeeArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: registers commands of a local cluster for passthrough.
 */
public class RHARegisterCommandsPassThru extends ARHAFrame {

    private UInt8 endpointID = new UInt8();
    private ClusterID clusterID = new ClusterID();
    private UInt8 clusterServerClient = new UInt8();
    private ZigBeeArray<UInt8> commandIDsList = new ZigBeeArray<>(UInt8.class, 1);

    public RHARegisterCommandsPassThru() {
        super((byte) 0x01, (byte) 0x0A);
    }

    public RHARegisterCommandsPassThru(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x0A);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHARegisterCommandsPassThru(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x0A);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHARegisterCommandsPassThru(String[] fields) {
        super((byte) 0x01, (byte) 0x0A);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // The three addressing fields precede the command list in the same order as in
        // RHAAttributeWrite. The list is built from the current field objects, so a setter takes
        // effect only on the next call.
        List<ASerialType> payloadObjs = new ArrayList<>(4);
        payloadObjs.add(endpointID);
        payloadObjs.add(clusterID);
        payloadObjs.add(clusterServerClient);
        payloadObjs.add(commandIDsList);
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
     * The returned array is the field itself, not a copy.
     */
    public ZigBeeArray<UInt8> getCommandIDsList() {
        return commandIDsList;
    }

    public void setCommandIDsList(ZigBeeArray<UInt8> commandIDsList) {
        this.commandIDsList = commandIDsList;
    }
}
