package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;

/**
 * Result of a latency request. The latency is stored as the record's "latencyinfo" property (see
 * LatencyInfo).
 */
public class LatencyRecord extends DefaultRecord<LatencyRecord> {

    public LatencyRecord(String id, DefaultRecordCallback<LatencyRecord> callback) {
        super(id, callback);
    }
}
