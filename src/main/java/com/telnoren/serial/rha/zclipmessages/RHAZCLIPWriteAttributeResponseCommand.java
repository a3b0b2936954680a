/*
 * Holds the fields of a write-attribute response frame (address table index, endpoint ID, cluster
 * ID, cluster side, an overall status byte and a list of AttributeWriteFailedRecord entries) and
 * hands them to the ARHAFrame base as its payload objects. Its structure matches the request
 * frame, with one extra status field between the cluster side and the record list. It is created
 * empty, parsed from a received payload, or built from string fields, and always passes 8 and 51
 * to the base class.
 */
package com.telnoren.serial.rha.zclipmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AttributeWriteFailedRecord;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.SerialList;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHAZCLIPWriteAttributeResponseCommand extends ARHAFrame {

    private UInt8 addressTableIndex = new UInt8();  /*<      Address Table Index */
    private UInt8 endpointID = new UInt8();  /*<      Endpoint ID */
    private ClusterID clusterID = new ClusterID(); /*<    Cluster ID */
    private ClusterSideEnum clusterSide = new ClusterSideEnum(); /*< Cluster side */
    private UInt8 overallStatus = new UInt8(); /*< Overall command status */
    private SerialList<AttributeWriteFailedRecord> attributeWriteFailedRecordsList = new SerialList<>(AttributeWriteFailedRecord.class,1); /*< AttributeWriteFailedRecord list */

    /**
     * Empty frame: each field keeps its default-constructed object.
     */
    public RHAZCLIPWriteAttributeResponseCommand() {
        super((byte) 8, (byte) 51);
    }

    /**
     * The sequence is set before parse runs, and the payload is cloned so the caller may reuse its
     * array afterwards; null input fails at the clone.
     */
    public RHAZCLIPWriteAttributeResponseCommand(byte frameSequence, byte[] payload) {
        super((byte) 8, (byte) 51);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    /**
     * Builds the fields from text values through the base class, after setting the frame sequence.
     */
    public RHAZCLIPWriteAttributeResponseCommand(byte frameSequence, String[] fields) {
        super((byte) 8, (byte) 51);
        setFrameSequence(frameSequence);
        build(fields);
    }

    /**
     * Builds from text values like the constructor above but leaves the frame sequence unset here.
     */
    public RHAZCLIPWriteAttributeResponseCommand(String[] fields) {
        super((byte) 8, (byte) 51);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // The capacity of 6 matches the six fields added. The status sits fifth, after the cluster
        // side and ahead of the failed-record list, and the base class receives the fields in
        // exactly this order.
        List<ASerialType> payloadObjs = new ArrayList<>(6);
        payloadObjs.add(addressTableIndex);
        payloadObjs.add(endpointID);
        payloadObjs.add(clusterID);
        payloadObjs.add(clusterSide);
        payloadObjs.add(overallStatus);
        payloadObjs.add(attributeWriteFailedRecordsList);
        setPayloadObjects(payloadObjs);
    }

    /**
     * Getters hand out the live objects, so in-place changes affect this frame directly.
     */
    public UInt8 getAddressTableIndex() {
        return addressTableIndex;
    }

    /**
     * Replacing a field here does not touch a payload object list built earlier; that list keeps
     * the old object until updatePayloadObjects runs again.
     */
    public void setAddressTableIndex(UInt8 addressTableIndex) {
        this.addressTableIndex = addressTableIndex;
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

    public ClusterSideEnum getClusterSide() {
        return clusterSide;
    }

    public void setClusterSide(ClusterSideEnum clusterSide) {
        this.clusterSide = clusterSide;
    }

    public UInt8 getOverallStatus() {
        return overallStatus;
    }

    public void setOverallStatus(UInt8 overallStatus) {
        this.overallStatus = overallStatus;
    }

    public SerialList<AttributeWriteFailedRecord> getAttributeWriteFailedRecordsList() {
        return attributeWriteFailedRecordsList;
    }

    public void setAttributeWriteFailedRecordsList(SerialList<AttributeWriteFailedRecord> attributeWriteFailedRecordsList) {
        this.attributeWriteFailedRecordsList = attributeWriteFailedRecordsList;
    }
}
