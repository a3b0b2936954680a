package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;

/**
 * Result of asking a node for its node descriptor: the manufacturer code, filled in place.
 */
public class DiscoverManufacturerCodeRecord extends DefaultRecord<DiscoverManufacturerCodeRecord> {

    public final NodeId nodeId;
    public final UInt16 manufacturerCode;

    public DiscoverManufacturerCodeRecord(String id, NodeId nodeId, UInt16 manufacturerCode, DefaultRecordCallback<DiscoverManufacturerCodeRecord> callback) {
        super(id, callback);
        this.nodeId = nodeId;
        this.manufacturerCode = manufacturerCode;
    }
}
