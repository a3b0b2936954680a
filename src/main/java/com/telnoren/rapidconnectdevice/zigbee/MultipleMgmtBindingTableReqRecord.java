/*
 * Aggregate record for reading the binding tables of several nodes in one dialogue. The
 * constructor creates one MgmtBindingTableReqRecord per node up front, and addAddress and add
 * gather the results into thread-safe collections.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.rapidconnectdevice.zcl.BindingEntry;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;

import java.beans.PropertyChangeListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binding tables of several nodes read in one dialogue. Each node has its own sub-record from
 * construction on; the entries found and the node addresses are gathered here.
 */
public class MultipleMgmtBindingTableReqRecord extends DefaultRecord<MultipleMgmtBindingTableReqRecord> {

    /**
     * Keeps the nodes in the order they were given. Unlike the other two collections this map is
     * not thread-safe; it is only filled in the constructor.
     */
    public final Map<NodeId, MgmtBindingTableReqRecord> recordMap = new LinkedHashMap<>();
    public final Map<NodeId, IEEEAddress> addresses = new ConcurrentHashMap<>();
    public final List<BindingEntry> bindingEntries = new CopyOnWriteArrayList<>();

    public MultipleMgmtBindingTableReqRecord(String id, DefaultRecordCallback<MultipleMgmtBindingTableReqRecord> callback,
                                             PropertyChangeListener listener, List<NodeId> nodes) {
        super(id, callback, listener);
        for (NodeId node : nodes) {
            // Each sub-record's ID is the parent ID, a space and the node, and it gets no
            // callback. A node that appears twice replaces its earlier sub-record.
            recordMap.put(node, new MgmtBindingTableReqRecord(id + " " + node, null, node));
        }
    }

    public void addAddress(NodeId node, IEEEAddress address) {
        addresses.put(node, address);
    }

    public void add(List<BindingEntry> entries) {
        bindingEntries.addAll(entries);
    }
}
