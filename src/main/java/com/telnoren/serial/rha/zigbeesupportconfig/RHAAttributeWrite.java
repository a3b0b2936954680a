/*
 * Encodes and decodes the host frame that writes one local attribute value. The value is addressed
 * by endpoint id, cluster id, a one-byte server/client field and attribute id. Every constructor
 * hands the same id pair to the superclass. The payload constructor then decodes bytes with
 * parse(), while the text constructors fill the fields through build(fields).
 * updatePayloadObjects() passes the five field objects to setPayloadObjects in a fixed order, and
 * the getters and setters work on those same objects.
 */
package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Host to module: writes one local attribute.
 */
public class RHAAttributeWrite extends ARHAFrame {

    private UInt8 endpointID = new UInt8();
    private ClusterID clusterID = new ClusterID();
    private UInt8 clusterServerClient = new UInt8();
    private AttributeID attributeID = new AttributeID();
    private AnyType attribute = new AnyType();

    public RHAAttributeWrite() {
        super((byte) 0x01, (byte) 0x09);
    }

    public RHAAttributeWrite(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x09);
        setFrameSequence(frameSequence);
        // Cloning keeps later edits to the caller's array from changing what parse() reads.
        _payload = payload.clone();
        parse();
    }

    public RHAAttributeWrite(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x09);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAAttributeWrite(String[] fields) {
        super((byte) 0x01, (byte) 0x09);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // The list captures the field objects present now, so a field that a setter swaps in
        // afterwards is only seen once this runs again.
        List<ASerialType> payloadObjs = new ArrayList<>(5);
        payloadObjs.add(endpointID);
        payloadObjs.add(clusterID);
        payloadObjs.add(clusterServerClient);
        payloadObjs.add(attributeID);
        // The value comes last, after the four fields that say where it belongs.
        payloadObjs.add(attribute);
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
