/*
 * Holds the five fields of a received attribute write and converts them to or from a frame through
 * ARHAFrame. The byte-array constructor copies the payload and then parses it, and the
 * String-array constructors build from text fields. updatePayloadObjects hands the fields in a
 * fixed order to setPayloadObjects. Getters return the live field objects, and setters replace
 * them.
 */
package com.telnoren.serial.rha.zclmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: a remote node wrote a local attribute.
 */
public class RHAReceivedWriteAttribute extends ARHAFrame {

    /**
     * Field initializers run after super(...) returns and before the constructor body, so each
     * field already holds a new object when parse() or build() is called.
     */
    private UInt8 localEndpoint = new UInt8();
    private ClusterID clusterID = new ClusterID();
    private UInt8 clusterServerClient = new UInt8();
    private AttributeID attributeID = new AttributeID();
    /**
     * Last entry in the payload list; it is an AnyType, unlike the fixed types before it.
     */
    private AnyType attribute = new AnyType();

    public RHAReceivedWriteAttribute() {
        super((byte) 0x05, (byte) 0x89);
    }

    public RHAReceivedWriteAttribute(byte frameSequence, byte[] payload) {
        super((byte) 0x05, (byte) 0x89);
        setFrameSequence(frameSequence);
        // The copy keeps _payload apart from the caller's array. A null payload throws
        // NullPointerException before parse() is reached.
        _payload = payload.clone();
        parse();
    }

    public RHAReceivedWriteAttribute(byte frameSequence, String[] fields) {
        super((byte) 0x05, (byte) 0x89);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAReceivedWriteAttribute(String[] fields) {
        super((byte) 0x05, (byte) 0x89);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // The add order is the only field order this class gives to setPayloadObjects, so moving
        // an entry changes what ARHAFrame receives. The capacity of 5 matches the five adds.
        List<ASerialType> payloadObjs = new ArrayList<>(5);
        payloadObjs.add(localEndpoint);
        payloadObjs.add(clusterID);
        payloadObjs.add(clusterServerClient);
        payloadObjs.add(attributeID);
        payloadObjs.add(attribute);
        setPayloadObjects(payloadObjs);
    }

    public UInt8 getLocalEndpoint() {
        return localEndpoint;
    }

    public void setLocalEndpoint(UInt8 localEndpoint) {
        // A setter only swaps the field. A list already passed to setPayloadObjects still holds
        // the old object until updatePayloadObjects runs again.
        this.localEndpoint = localEndpoint;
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

    public AttributeID getAttributeID() {
        return attributeID;
    }

    public void setAttributeID(AttributeID attributeID) {
        this.attributeID = attributeID;
    }

    public AnyType getAttribute() {
        return attribute;
    }

    public void setAttribute(AnyType attribute) {
        this.attribute = attribute;
    }
}
