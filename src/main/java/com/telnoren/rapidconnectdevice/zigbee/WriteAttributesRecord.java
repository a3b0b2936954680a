/*
 * Carries one attribute-write job through the dialogue record framework: the target node,
 * endpoint, clusterServerClient byte and cluster, the writes to perform, and a collection for
 * failed writes that starts empty. The name prefix and callback go to DefaultRecord, whose type
 * argument is this class, matching the callback's.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.serial.types.AttributeWriteFailedRecord;
import com.telnoren.serial.types.AttributeWriteRecord;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt8;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class WriteAttributesRecord extends DefaultRecord<WriteAttributesRecord> {
  public final NodeId destNodeId;
  public final UInt8 destEndpoint, clusterServerClient;
  public final ClusterID clusterId;
  public final List<AttributeWriteRecord> writeRecords;
  public final Collection<AttributeWriteFailedRecord> failedRecords;

  public WriteAttributesRecord(final String windowNamePrefix,
                               final NodeId destNodeId, final UInt8 destEndpoint,
                               final UInt8 clusterServerClient, final ClusterID clusterId,
                               final List<AttributeWriteRecord> writeAttrs, final DefaultRecordCallback<WriteAttributesRecord> callback) {
    super(windowNamePrefix, callback);
    this.destNodeId = destNodeId;
    this.destEndpoint = destEndpoint;
    this.clusterServerClient = clusterServerClient;
    this.clusterId = clusterId;
    // The caller's list is stored as given, not copied, so later changes the caller makes to it
    // show up here.
    writeRecords = writeAttrs;
    // Each record gets its own empty list; final fixes only the reference, so entries can still be
    // added.
    failedRecords = new LinkedList<>();
  }
}
