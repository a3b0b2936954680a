/*
 * Holds the outcome of an IEEE address lookup for one network address. The node ID is fixed at
 * construction, and a response handler stores the answer later.
 */
package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;

/**
 * Result of asking a node for its IEEE address; null until the answer came.
 */
public class DiscoverEui64Record extends DefaultRecord<DiscoverEui64Record> {

    public final NodeId nodeId;
    /**
     * Volatile, so a thread reading the record sees the address as soon as another thread sets it.
     */
    private volatile IEEEAddress eui64;

    public DiscoverEui64Record(String id, NodeId nodeId, DefaultRecordCallback<DiscoverEui64Record> callback) {
        super(id, callback);
        this.nodeId = nodeId;
    }

    public void setEui64(IEEEAddress eui64) {
        this.eui64 = eui64;
    }

    public IEEEAddress getEui64() {
        return eui64;
    }
}
