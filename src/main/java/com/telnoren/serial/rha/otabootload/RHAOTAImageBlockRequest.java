/*
 * Models the OTA image block request, tagged 0xB0/0x02, as eight field objects. Three say who asks
 * (node ID, EUI64, endpoint), three say which image (manufacturer code, image type, file version),
 * and two say which part (file offset and maximum data size). Raw bytes are cloned and parsed,
 * strings are built, and updatePayloadObjects passes the objects on in that fixed order.
 */
package com.telnoren.serial.rha.otabootload;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt32;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: an OTA client asks for one block of the image. Answered by RHAOTAImageBlockResponse (0xB0/0x82).
 */
public class RHAOTAImageBlockRequest extends ARHAFrame {

    /**
     * Initialized after the super call and before the constructor body, so parse() and build()
     * never meet a missing object.
     */
    private NodeId nodeId = new NodeId();
    private IEEEAddress eUI64 = new IEEEAddress();
    private UInt8 endpoint = new UInt8();
    private UInt16 manufacturerCode = new UInt16();
    private UInt16 imageType = new UInt16();
    private UInt32 fileVersion = new UInt32();
    /**
     * Where in the image the requested block starts, held as an unsigned 32 bit value.
     */
    private UInt32 fileOffset = new UInt32();
    /**
     * A single UInt8, and the last field of the payload.
     */
    private UInt8 maximumDataSize = new UInt8();

    public RHAOTAImageBlockRequest() {
        super((byte) 0xB0, (byte) 0x02);
    }

    public RHAOTAImageBlockRequest(byte frameSequence, byte[] payload) {
        super((byte) 0xB0, (byte) 0x02);
        setFrameSequence(frameSequence);
        // Cloned so the caller can reuse its buffer; parse() then fills the eight objects from the
        // copy.
        _payload = payload.clone();
        parse();
    }

    public RHAOTAImageBlockRequest(byte frameSequence, String[] fields) {
        super((byte) 0xB0, (byte) 0x02);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAOTAImageBlockRequest(String[] fields) {
        super((byte) 0xB0, (byte) 0x02);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // Fixed at eight entries whatever the field values are; the list order is the payload
        // order, with the node ID first and the maximum data size last.
        List<ASerialType> payloadObjs = new ArrayList<>(8);
        payloadObjs.add(nodeId);
        payloadObjs.add(eUI64);
        payloadObjs.add(endpoint);
        payloadObjs.add(manufacturerCode);
        payloadObjs.add(imageType);
        payloadObjs.add(fileVersion);
        payloadObjs.add(fileOffset);
        payloadObjs.add(maximumDataSize);
        setPayloadObjects(payloadObjs);
    }

    /**
     * Returns the live field object, so edits through it change the frame without a setter call.
     */
    public NodeId getNodeId() {
        return nodeId;
    }

    public void setNodeId(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public IEEEAddress getEUI64() {
        return eUI64;
    }

    public void setEUI64(IEEEAddress eUI64) {
        this.eUI64 = eUI64;
    }

    public UInt8 getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(UInt8 endpoint) {
        this.endpoint = endpoint;
    }

    public UInt16 getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(UInt16 manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public UInt16 getImageType() {
        return imageType;
    }

    public void setImageType(UInt16 imageType) {
        this.imageType = imageType;
    }

    public UInt32 getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(UInt32 fileVersion) {
        this.fileVersion = fileVersion;
    }

    public UInt32 getFileOffset() {
        return fileOffset;
    }

    public void setFileOffset(UInt32 fileOffset) {
        this.fileOffset = fileOffset;
    }

    public UInt8 getMaximumDataSize() {
        return maximumDataSize;
    }

    public void setMaximumDataSize(UInt8 maximumDataSize) {
        this.maximumDataSize = maximumDataSize;
    }
}
