package com.telnoren.rapidconnectdevice.zcl;

import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.UInt8;

import java.io.ByteArrayOutputStream;

/**
 * One binding: source address and endpoint, cluster, destination address mode, destination
 * address and endpoint.
 */
public class BindingEntry {
    public final IEEEAddress srcAddr;
    public final UInt8 srcEndpoint;
    public final ClusterID clusterID;
    public final UInt8 dstAddrMode;
    public final IEEEAddress dstAddr;
    public final UInt8 dstEndpoint;

    public BindingEntry(IEEEAddress srcAddr, UInt8 srcEndpoint, ClusterID clusterID, UInt8 dstAddrMode, IEEEAddress dstAddr, UInt8 dstEndpoint) {
        this.srcAddr = srcAddr;
        this.srcEndpoint = srcEndpoint;
        this.clusterID = clusterID;
        this.dstAddrMode = dstAddrMode;
        this.dstAddr = dstAddr;
        this.dstEndpoint = dstEndpoint;
    }

    /**
     * The Bind/Unbind request payload: source address 8, source endpoint 1, cluster 2, address
     * mode 1, destination address 8 and destination endpoint 1, 21 bytes in all.
     */
    public byte[] getBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(21);
        bos.writeBytes(srcAddr.getBytes());
        bos.writeBytes(srcEndpoint.getBytes());
        bos.writeBytes(clusterID.getBytes());
        bos.writeBytes(dstAddrMode.getBytes());
        bos.writeBytes(dstAddr.getBytes());
        bos.writeBytes(dstEndpoint.getBytes());
        return bos.toByteArray();
    }
}
