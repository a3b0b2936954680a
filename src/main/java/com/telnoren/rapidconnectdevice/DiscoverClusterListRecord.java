package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.serial.types.UInt8;

/**
 * Result of a cluster discovery: the endpoint of the given node, whose cluster descriptors are the
 * clusters found.
 */
public class DiscoverClusterListRecord extends DefaultRecord<DiscoverClusterListRecord> {

    public final SimpleDescriptor simpleDescriptor;

    public DiscoverClusterListRecord(String id, NodeDescriptor nodeDescriptor, Object idObject, UInt8 endpointId,
                                     DefaultRecordCallback<DiscoverClusterListRecord> callback) {
        super(id, callback);
        simpleDescriptor = nodeDescriptor.getSimpleDescriptor(endpointId.getValue());
    }
}
