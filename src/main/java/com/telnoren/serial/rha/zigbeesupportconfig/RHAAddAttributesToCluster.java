/*
 * Models the host-to-module frame with pair 0x01, 0x06. It carries an endpoint ID, cluster ID,
 * server/client byte and a list of attribute definitions to add to that cluster. Each constructor
 * gives ARHAFrame the pair. The byte-array form sets the frame sequence, copies the bytes and
 * calls parse, while the string forms call build. updatePayloadObjects passes the four field
 * objects to setPayloadObjects in declaration order, with the definition list last.
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AttributeDefinition;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.SerialList;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: adds attributes to a cluster of a local endpoint (ClusterServerClient 1 server, 0 client).
 */
public class RHAAddAttributesToCluster extends ARHAFrame {

    private UInt8 endpointID = new UInt8();
    private ClusterID clusterID = new ClusterID();
    private UInt8 clusterServerClient = new UInt8();
    /**
     * Field initializers run after super() returns and before the constructor body, so this list
     * exists when parse or build is called.
     */
    private SerialList<AttributeDefinition> attributeDefinitionList = new SerialList<>(AttributeDefinition.class, 1);

    public RHAAddAttributesToCluster() {
        super((byte) 0x01, (byte) 0x06);
    }

    public RHAAddAttributesToCluster(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x06);
        setFrameSequence(frameSequence);
        // The copy is stored in _payload only after the frame sequence is set, and parse runs
        // last.
        _payload = payload.clone();
        parse();
    }

    public RHAAddAttributesToCluster(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x06);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAAddAttributesToCluster(String[] fields) {
        super((byte) 0x01, (byte) 0x06);
        build(fields);
    }

    /**
     * A capacity of 4 matches the four fields. The three fixed fields come before the definition
     * list.
     */
    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(4);
        payloadObjs.add(endpointID);
        payloadObjs.add(clusterID);
        payloadObjs.add(clusterServerClient);
        payloadObjs.add(attributeDefinitionList);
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
     * Returns the live list rather than a copy, so adding definitions through it changes this
     * frame.
     */
    public SerialList<AttributeDefinition> getAttributeDefinitionList() {
        return attributeDefinitionList;
    }

    public void setAttributeDefinitionList(SerialList<AttributeDefinition> attributeDefinitionList) {
        this.attributeDefinitionList = attributeDefinitionList;
    }
}
