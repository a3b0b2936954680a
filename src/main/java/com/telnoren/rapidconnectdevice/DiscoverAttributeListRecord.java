package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

/**
 * Result of an attribute discovery: the cluster of the given node, endpoint and side, whose
 * attribute records are the attributes found.
 */
public class DiscoverAttributeListRecord extends DefaultRecord<DiscoverAttributeListRecord> {

    public final ClusterDescriptor clusterDescriptor;
    /**
     * The IDs of the cluster's attributes, read as the discovery adds them.
     */
    public final Iterable<AttributeID> attributeIDList;

    public DiscoverAttributeListRecord(String name, NodeDescriptor nodeDescriptor, Object idObject, UInt8 endpointId,
                                       ClusterSideEnum clusterSide, ClusterID clusterID, UInt16 manufacturerCode,
                                       boolean turnOnAPSEncryption, DefaultRecordCallback<DiscoverAttributeListRecord> callback) {
        super(name, callback);
        clusterDescriptor = nodeDescriptor.getSimpleDescriptor(endpointId.getValue()).getClusterDescriptor(clusterSide.getCode(), clusterID.getValue());
        attributeIDList = () -> clusterDescriptor.getAttributeRecords().stream().map(record -> record.attributeId).iterator();
    }
}
