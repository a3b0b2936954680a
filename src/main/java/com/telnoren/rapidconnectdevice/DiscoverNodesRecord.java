package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.serial.types.NodeId;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Result of a node discovery: the network addresses found, kept as the record's "nodeIdlist"
 * property, which the neighbour table handler appends to.
 */
public class DiscoverNodesRecord extends DefaultRecord<DiscoverNodesRecord> {

    public DiscoverNodesRecord(String id, DefaultRecordCallback<DiscoverNodesRecord> callback, PropertyChangeListener listener) {
        super(id, callback, listener);
        storeProperty(new CopyOnWriteArrayList<NodeId>(), this, "nodeIdlist");
    }

    @SuppressWarnings("unchecked")
    public List<NodeId> getNodeIdList() {
        return (List<NodeId>) getProperty(this, "nodeIdlist").get();
    }
}
