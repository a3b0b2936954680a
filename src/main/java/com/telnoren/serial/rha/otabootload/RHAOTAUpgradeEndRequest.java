/*
 * Carries seven typed values in the frame with header pair 0xB0/0x03: the reporting device, a ZCL
 * status and the image's identity. Its constructors follow the pattern of the other frames here. A
 * copied byte payload goes through parse, and field strings go through build. updatePayloadObjects
 * lists the field objects for ARHAFrame in a fixed order.
 */
package com.telnoren.serial.rha.otabootload;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt32;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZCLStatusEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: an OTA client reports the end of its download. Answered by RHAOTAUpgradeEndResponse (0xB0/0x83).
 */
public class RHAOTAUpgradeEndRequest extends ARHAFrame {

    /**
     * Defaults are set before any constructor body calls parse or build, so neither sees a null
     * field.
     */
    private NodeId nodeId = new NodeId();
    private IEEEAddress eUI64 = new IEEEAddress();
    private UInt8 endpoint = new UInt8();
    private ZCLStatusEnum status = new ZCLStatusEnum();
    private UInt16 manufacturerCode = new UInt16();
    private UInt16 imageType = new UInt16();
    private UInt32 fileVersion = new UInt32();

    public RHAOTAUpgradeEndRequest() {
        // The answering RHAOTAUpgradeEndResponse uses 0x83, which is this 0x03 plus 0x80.
        super((byte) 0xB0, (byte) 0x03);
    }

    public RHAOTAUpgradeEndRequest(byte frameSequence, byte[] payload) {
        super((byte) 0xB0, (byte) 0x03);
        setFrameSequence(frameSequence);
        // Copies the array so the caller can reuse its buffer without altering this frame.
        _payload = payload.clone();
        parse();
    }

    public RHAOTAUpgradeEndRequest(byte frameSequence, String[] fields) {
        super((byte) 0xB0, (byte) 0x03);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAOTAUpgradeEndRequest(String[] fields) {
        super((byte) 0xB0, (byte) 0x03);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // These are the same seven types in the same order as the first seven of
        // RHAOTAQueryNextImageResponse, which adds imageSize after them. Changing the order here
        // changes the order ARHAFrame receives.
        List<ASerialType> payloadObjs = new ArrayList<>(7);
        payloadObjs.add(nodeId);
        payloadObjs.add(eUI64);
        payloadObjs.add(endpoint);
        payloadObjs.add(status);
        payloadObjs.add(manufacturerCode);
        payloadObjs.add(imageType);
        payloadObjs.add(fileVersion);
        setPayloadObjects(payloadObjs);
    }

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

    public ZCLStatusEnum getStatus() {
        return status;
    }

    /**
     * Replaces the stored object, so an object obtained earlier from getStatus is no longer part
     * of this frame after this call.
     */
    public void setStatus(ZCLStatusEnum status) {
        this.status = status;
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
}
