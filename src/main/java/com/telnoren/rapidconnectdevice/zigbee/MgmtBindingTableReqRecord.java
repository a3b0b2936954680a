/*
 * Holds the state of a management binding table request to one source node. It collects binding
 * entries and pages through the table as responses arrive.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.rapidconnectdevice.zcl.BindingEntry;
import com.telnoren.serial.types.NodeId;

import java.util.ArrayList;
import java.util.List;

import belrarix.zigbee.ZigBee;

public class MgmtBindingTableReqRecord extends DefaultRecord {

    /**
     * Public and mutable; the handling code writes the status and the counters below directly.
     */
    public ZigBee.ZDPEnumerations zdpStatus;
    public final NodeId srcAddr;
    public final List<BindingEntry> bindingEntries;
    
    /**
     * The total starts at 0, while the index and list count start at -1, meaning no response page
     * has been recorded yet.
     */
    public int totalEntries = 0;
    public int currentIndex = -1;
    public int currentListCount = -1;

    public MgmtBindingTableReqRecord(String name, DefaultRecordCallback<MgmtBindingTableReqRecord> callback, NodeId srcAddr) {
        super(name, callback);
        // Starts empty; the binding entries are added by the code that handles the responses.
        bindingEntries = new ArrayList<>(); 
        this.srcAddr = srcAddr;
    }
}
