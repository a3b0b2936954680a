/*
 * Holds the fields of a write-attribute request frame (address table index, endpoint, cluster ID,
 * cluster side and a list of AttributeWriteRecord entries) as serial-typed objects and hands them
 * to the ARHAFrame base as its payload objects. A frame starts out empty, is parsed from a
 * received byte payload, or is built from string fields, with an optional frame sequence. Every
 * constructor passes the same fixed pair of byte values, 8 and 50, to the base class.
 */
package com.telnoren.serial.rha.zclipmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AttributeWriteRecord;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.SerialList;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHAZCLIPWriteAttributeRequestCommand extends ARHAFrame {

    private UInt8 addressTableIndex = new UInt8(); /*<     Address Table Index */
    private UInt8 endpoint = new UInt8(); /*<     Endpoint Number */
    private ClusterID clusterID = new ClusterID(); /*<     Cluster ID */
    private ClusterSideEnum clusterSide = new ClusterSideEnum(); /*<     Cluster side */
    private SerialList<AttributeWriteRecord> attributeResponseRecordsList = new SerialList<>(AttributeWriteRecord.class,1); /*<     AttributeWriteRecord List */

    /**
     * Empty frame: each field keeps its default-constructed object until a setter replaces it.
     */
    public RHAZCLIPWriteAttributeRequestCommand() {
        super((byte) 8, (byte) 50);
    }

    /**
     * The frame sequence is set before parsing, and the payload is cloned so later changes to the
     * caller's array cannot alter this frame; a null payload throws NullPointerException at the
     * clone.
     */
    public RHAZCLIPWriteAttributeRequestCommand(byte frameSequence, byte[] payload) {
        super((byte) 8, (byte) 50);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHAZCLIPWriteAttributeRequestCommand(byte frameSequence, String[] fields) {
        super((byte) 8, (byte) 50);
        setFrameSequence(frameSequence);
        build(fields);
    }


    /**
     * Same as the constructor above, but without setting a frame sequence.
     */
    public RHAZCLIPWriteAttributeRequestCommand(String[] fields) {
        super((byte) 8, (byte) 50);
        build(fields);
    }
    /**
     * Update the payload with the current parameters.
     */
    @Override
    protected void updatePayloadObjects() {
        // The order of these adds is the order the base class receives the fields in, so
        // reordering them changes that order; the list holds the field objects themselves, not
        // copies.
        List<ASerialType> payloadObjs = new ArrayList<>(5);
        payloadObjs.add(addressTableIndex);
        payloadObjs.add(endpoint);
        payloadObjs.add(clusterID);
        payloadObjs.add(clusterSide);
        payloadObjs.add(attributeResponseRecordsList);
        setPayloadObjects(payloadObjs);
    }

    /**
     * Getters return the live field object, so changing it in place changes this frame without a
     * setter.
     */
    public UInt8 getAddressTableIndex() {
        return addressTableIndex;
    }

    /**
     * Setters only swap the reference; a list already passed to setPayloadObjects keeps the old
     * object until updatePayloadObjects runs again.
     */
    public void setAddressTableIndex(UInt8 addressTableIndex) {
        this.addressTableIndex = addressTableIndex;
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

    public ClusterSideEnum getClusterSide() {
        return clusterSide;
    }

    public void setClusterSide(ClusterSideEnum clusterSide) {
        this.clusterSide = clusterSide;
    }

    public SerialList<AttributeWriteRecord> getAttributeResponseRecordsList() {
        return attributeResponseRecordsList;
    }

    public void setAttributeResponseRecordsList(SerialList<AttributeWriteRecord> attributeResponseRecordsList) {
        this.attributeResponseRecordsList = attributeResponseRecordsList;
    }
}
