package com.telnoren.serial.rha.zigbeesupportconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.Bitmap8;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: the answer to RHAAttributeRequest (0x01/0x08), the attribute value with its ZigBee
 * type id, then its property bits (0 readable, 1 writable, 2 reportable).
 */
public class RHAAttributeResponse extends ARHAFrame {

    private AnyType attribute = new AnyType();
    private Bitmap8 attributePropertyBitmask = new Bitmap8();

    public RHAAttributeResponse() {
        super((byte) 0x01, (byte) 0x88);
    }

    public RHAAttributeResponse(byte frameSequence, byte[] payload) {
        super((byte) 0x01, (byte) 0x88);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHAAttributeResponse(byte frameSequence, String[] fields) {
        super((byte) 0x01, (byte) 0x88);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAAttributeResponse(String[] fields) {
        super((byte) 0x01, (byte) 0x88);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(2);
        payloadObjs.add(attribute);
        payloadObjs.add(attributePropertyBitmask);
        setPayloadObjects(payloadObjs);
    }

    /**
     * The attribute's own value, so that getZigBeeTypeId() gives its type; null when the type is unknown.
     */
    public AZigBeeType getAttribute() {
        return attribute.getValue();
    }

    public void setAttribute(AnyType attribute) {
        this.attribute = attribute;
    }

    public Bitmap8 getAttributePropertyBitmask() {
        return attributePropertyBitmask;
    }

    public void setAttributePropertyBitmask(Bitmap8 attributePropertyBitmask) {
        this.attributePropertyBitmask = attributePropertyBitmask;
    }
}
