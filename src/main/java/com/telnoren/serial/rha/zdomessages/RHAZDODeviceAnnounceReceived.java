/*
 * Models the module-to-host frame with pair 0x04, 0x87, which reports an announcing device's node
 * ID, IEEE address and capability bitmap. Each constructor gives ARHAFrame the pair. The
 * byte-array form then sets the frame sequence, keeps a copy of the bytes and calls parse, while
 * the string forms call build. updatePayloadObjects passes the three fields to setPayloadObjects
 * in declaration order.
 */
package com.telnoren.serial.rha.zdomessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;

import java.util.ArrayList;
import java.util.List;

/**
 * Module to host: a device announced itself on the network.
 */
public class RHAZDODeviceAnnounceReceived extends ARHAFrame {

    private NodeId nodeID = new NodeId();
    /**
     * The IEEE address sits between the node ID and the capability bitmap in the payload list.
     */
    private IEEEAddress eUI64 = new IEEEAddress();
    private Bitmap8 capability = new Bitmap8();

    public RHAZDODeviceAnnounceReceived() {
        super((byte) 0x04, (byte) 0x87);
    }

    public RHAZDODeviceAnnounceReceived(byte frameSequence, byte[] payload) {
        super((byte) 0x04, (byte) 0x87);
        setFrameSequence(frameSequence);
        // The bytes are copied before parse is called, and the frame sequence is set first.
        _payload = payload.clone();
        parse();
    }

    public RHAZDODeviceAnnounceReceived(byte frameSequence, String[] fields) {
        super((byte) 0x04, (byte) 0x87);
        setFrameSequence(frameSequence);
        build(fields);
    }

    public RHAZDODeviceAnnounceReceived(String[] fields) {
        super((byte) 0x04, (byte) 0x87);
        build(fields);
    }

    @Override
    protected void updatePayloadObjects() {
        // A capacity of 3 matches the three fields added. Reordering the add calls reorders the
        // list handed to setPayloadObjects.
        List<ASerialType> payloadObjs = new ArrayList<>(3);
        payloadObjs.add(nodeID);
        payloadObjs.add(eUI64);
        payloadObjs.add(capability);
        setPayloadObjects(payloadObjs);
    }

    public NodeId getNodeID() {
        return nodeID;
    }

    public void setNodeID(NodeId nodeID) {
        this.nodeID = nodeID;
    }

    public IEEEAddress getEUI64() {
        return eUI64;
    }

    public void setEUI64(IEEEAddress eUI64) {
        this.eUI64 = eUI64;
    }

    public Bitmap8 getCapability() {
        return capability;
    }

    public void setCapability(Bitmap8 capability) {
        this.capability = capability;
    }
}
