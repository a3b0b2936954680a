package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.serial.rha.diagnostics.RHALatencyResponse;
import com.telnoren.serial.types.DirectOrIndirectEnum;
import com.telnoren.serial.types.LatencyStatusEnum;

import java.util.Objects;

/**
 * Holds one immutable latency measurement and moves it in and out of a DefaultRecord's property
 * store. setLatencyInfo copies the five fields of an RHA latency response into a new instance and
 * stores it under the given keys. getLatencyInfo reads it back, or returns a default instance when
 * nothing is stored.
 */
public class LatencyInfo {
    
    public static final String LATENCY_INFO = "latencyinfo";
    
    public final LatencyStatusEnum status;
    public final int latency;
    public final DirectOrIndirectEnum directOrIndirect;
    public final int lastHopLQI;
    public final int lastHopRSSI;

    /**
     * Default returned by getLatencyInfo when no value is stored: fresh status and direction
     * enums, zero latency and LQI, and RSSI -1.
     */
    public LatencyInfo() {
        this.status = new LatencyStatusEnum();
        this.latency = 0;
        this.directOrIndirect = new DirectOrIndirectEnum();
        this.lastHopLQI = 0;
        this.lastHopRSSI = -1;
    }

    public LatencyInfo(LatencyStatusEnum status, int latency, DirectOrIndirectEnum directOrIndirect, int lastHopLQI, int lastHopRSSI) {
        this.status = status;
        this.latency = latency;
        this.directOrIndirect = directOrIndirect;
        this.lastHopLQI = lastHopLQI;
        this.lastHopRSSI = lastHopRSSI;
    }

    /**
     * Takes all five values from the response's latency record, stores them under memberId and
     * propertyIds, and replaces whatever DefaultRecord keeps there.
     */
    public static void setLatencyInfo(DefaultRecord record,RHALatencyResponse response,
        Object memberId, Object... propertyIds) {
        LatencyStatusEnum status = response.getLatencyRecord().getLatencyStatus();
        int latency = response.getLatencyRecord().getLatency().getValue();
        DirectOrIndirectEnum directOrIndirect = response.getLatencyRecord().getDirectorIndirect();
        int lastHopLQI = response.getLatencyRecord().getLastHopLQI().getValue();
        int lastHopRSSI = response.getLatencyRecord().getLastHopRSSI().getValue();
        
        record.storeProperty(new LatencyInfo(status, latency, directOrIndirect, lastHopLQI, lastHopRSSI), memberId, propertyIds);
    }

    public LatencyStatusEnum getStatus() {
        return status;
    }

    public int getLatency() {
        return latency;
    }

    public DirectOrIndirectEnum getDirectOrIndirect() {
        return directOrIndirect;
    }

    public int getLastHopLQI() {
        return lastHopLQI;
    }

    public int getLastHopRSSI() {
        return lastHopRSSI;
    }
    
    /**
     * Builds a new default instance on each miss, and throws ClassCastException if a different
     * type is stored under these keys.
     */
    public static LatencyInfo getLatencyInfo(DefaultRecord record, Object memberId, Object... propertyIds) {
        return (LatencyInfo) record.getProperty(memberId, propertyIds).orElse(new LatencyInfo());
    }

    /**
     * Hashes the same five fields that equals compares, so equal instances share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getStatus(), getLatency(), getDirectOrIndirect(), getLastHopLQI(), getLastHopRSSI());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        LatencyInfo other = (LatencyInfo) o;

        // Status and direction are compared with equals, so both must be non-null on this
        // instance. Latency, LQI and RSSI must match exactly.
        return getStatus().equals(other.getStatus())
                && getLatency() == other.getLatency()
                && getDirectOrIndirect().equals(other.getDirectOrIndirect())
                && getLastHopLQI() == other.getLastHopLQI()
                && getLastHopRSSI() == other.getLastHopRSSI();
    }
}
