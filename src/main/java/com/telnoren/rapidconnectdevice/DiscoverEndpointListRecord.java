package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;

/**
 * Result of an endpoint discovery: the node, whose simple descriptors are the endpoints found.
 * The builder that made the record supplies the node descriptor.
 */
public class DiscoverEndpointListRecord extends DefaultRecord<DiscoverEndpointListRecord> {

    public final NodeDescriptor nodeDescriptor;

    public DiscoverEndpointListRecord(DiscoveryBuilder builder, String id, Object idObject, DefaultRecordCallback<DiscoverEndpointListRecord> callback) {
        super(id, callback);
        nodeDescriptor = builder.createNodeDescriptor(idObject);
    }
}
