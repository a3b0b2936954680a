/*
 * Models the OTA image notify frame, tagged 0xB0/0x00, whose payload length depends on its payload
 * type field. updatePayloadObjects lists five fixed fields and then the optional ones that the
 * current type selects, so the list is only right once the type is known. For that reason parse()
 * and build() each run the base step twice.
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
import java.util.Arrays;
import java.util.List;

/**
 * Host to module: the OTA Image Notify. After the query jitter come the optional fields that the
 * payload type selects: 1 the manufacturer code, 2 also the image type, 3 also the file version.
 */
public class RHAOTAImageNotification extends ARHAFrame {

    private NodeId nodeId = new NodeId();
    private IEEEAddress eUI64 = new IEEEAddress();
    private UInt8 endpoint = new UInt8();
    /**
     * Fourth field; its value alone decides how many fields follow the query jitter.
     */
    private UInt8 payloadType = new UInt8();
    private UInt8 queryJitter = new UInt8();
    private UInt16 manufacturerCode = new UInt16();
    private UInt16 imageType = new UInt16();
    private UInt32 fileVersion = new UInt32();

    public RHAOTAImageNotification() {
        super((byte) 0xB0, (byte) 0x00);
    }

    public RHAOTAImageNotification(byte frameSequence, byte[] payload) {
        super((byte) 0xB0, (byte) 0x00);
        setFrameSequence(frameSequence);
        _payload = payload.clone();
        parse();
    }

    public RHAOTAImageNotification(byte frameSequence, String[] fields) {
        super((byte) 0xB0, (byte) 0x00);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAOTAImageNotification(String[] fields) {
        super((byte) 0xB0, (byte) 0x00);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        List<ASerialType> payloadObjs = new ArrayList<>(8);
        payloadObjs.add(nodeId);
        payloadObjs.add(eUI64);
        payloadObjs.add(endpoint);
        payloadObjs.add(payloadType);
        payloadObjs.add(queryJitter);
        // Uses the type held right now, so a list built before the type is parsed or set reflects
        // the old value.
        short type = payloadType.getValue();
        // Types 1 to 3 add the manufacturer code; any other value, such as 0 or 4, leaves only the
        // five fixed fields.
        if (type >= 1 && type <= 3) {
            payloadObjs.add(manufacturerCode);
        }
        if (type >= 2 && type <= 3) {
            payloadObjs.add(imageType);
        }
        // Only type 3 reaches eight fields; type 2, for example, gives seven, ending with the
        // image type.
        if (type == 3) {
            payloadObjs.add(fileVersion);
        }
        setPayloadObjects(payloadObjs);
    }

    // The first pass reads the payload type, which picks the optional fields that the second reads.
    @Override
    protected void parse() {
        super.parse();
        // This pass uses the type the first pass just read; a single pass would lay out the fields
        // by whatever type was held before parsing.
        super.parse();
    }

    @Override
    protected void build(String[] fields) {
        // Math.min limits the copy to the five fixed strings, up to the query jitter, and to no
        // more than the input holds, since Arrays.copyOf would pad a short array with nulls; a
        // null array throws NullPointerException here.
        super.build(Arrays.copyOf(fields, Math.min(fields.length, 5)));
        // Now the type is set, so with type 3, for example, the list built for all the strings has
        // eight entries.
        super.build(fields);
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

    public UInt8 getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(UInt8 payloadType) {
        this.payloadType = payloadType;
    }

    public UInt8 getQueryJitter() {
        return queryJitter;
    }

    public void setQueryJitter(UInt8 queryJitter) {
        this.queryJitter = queryJitter;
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
