/*
 * Answers the discovery steps for the module itself over its own connection. Each step creates a
 * record, makes its first active entry send a configuration request, and expects the matching
 * response within 1500 ms. Verdicts then copy that response into the local device's node
 * descriptor ahead of the record's ending verdict. The attribute step chains one further request
 * and response per attribute reported. Node, EUI64, attribute value, manufacturer code and command
 * discovery are not offered here and throw UnsupportedOperationException.
 */
package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.DialogueVerdict;
import com.telnoren.rapidconnectconnections.DialogueUtils;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeListRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeListResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointDescriptorRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointDescriptorResponse;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointListRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointListResponse;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.Collection;

/**
 * Discovers the local module's own endpoints, clusters and attributes by asking the module for its
 * configuration. The records fill the local device's own node descriptor.
 */
public class LocalDiscoveryBuilder extends DiscoveryBuilder {

    /**
     * The response wait in milliseconds, used for every request this builder sends, including each
     * per-attribute request.
     */
    private static final int RESPONSE_TIMEOUT_MS = 1500;

    public LocalDiscoveryBuilder(MMBDevice localDevice) {
        super(localDevice);
    }

    @Override
    protected NodeDescriptor createNodeDescriptor(Object idObject) {
        // Returns the local device's own descriptor whatever idObject is, so every local record
        // writes into the same node.
        return localDevice.nodeDescriptor;
    }

    @Override
    public DiscoverEndpointListRecord discoverEndpointList(Object idObject, DefaultRecordCallback<DiscoverEndpointListRecord> callBack) {
        // The record's constructor calls createNodeDescriptor, so record.nodeDescriptor is the
        // local device's descriptor that the verdict below updates.
        DiscoverEndpointListRecord record = new DiscoverEndpointListRecord(this, getId("Discover Local Endpoint List", localDevice), idObject, callBack);
        DialogueEntry entry = DialogueUtils.createFrameSequenceResponseEntry(record, record.createActiveEntryAtStart(localDevice.connection, new RHAEndpointListRequest()),
                RESPONSE_TIMEOUT_MS, new RHAEndpointListResponse());
        // The cast relies on the entry having been set up to expect an RHAEndpointListResponse as
        // its result.
        entry.verdictList.add(new DialogueVerdict("Endpoint List", (prev, next, alt) ->
                DeviceTable.updateEndpoints(record.nodeDescriptor, (RHAEndpointListResponse) prev.resultEventObject.eventObj)));
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    @Override
    public DiscoverClusterListRecord discoverClusterList(Object idObject, UInt8 endpointId, DefaultRecordCallback<DiscoverClusterListRecord> callBack) {
        // Building the record looks up the endpoint's simple descriptor, or adds it, so the
        // descriptor exists before the response arrives, and endpoint listeners hear ADD for a new
        // endpoint.
        DiscoverClusterListRecord record = new DiscoverClusterListRecord(getId("Discover Local Cluster List", localDevice, endpointId),
                createNodeDescriptor(idObject), idObject, endpointId, callBack);
        RHAEndpointDescriptorRequest request = new RHAEndpointDescriptorRequest();
        request.setEndpointID(endpointId);
        DialogueEntry entry = DialogueUtils.createFrameSequenceResponseEntry(record, record.createActiveEntryAtStart(localDevice.connection, request), RESPONSE_TIMEOUT_MS, new RHAEndpointDescriptorResponse());
        entry.verdictList.add(new DialogueVerdict("Endpoint Descriptor", (prev, next, alt) ->
                DeviceTable.updateEndpoint(record.simpleDescriptor, (RHAEndpointDescriptorResponse) prev.resultEventObject.eventObj)));
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    /**
     * Asks for the cluster's attribute list, then for each attribute's value and properties in
     * turn. The record ends after the last attribute.
     */
    @Override
    public DiscoverAttributeListRecord discoverAttributeList(Object idObject, UInt8 dstEndpointId, ClusterSideEnum clusterSide, ClusterID clusterId,
            UInt16 manufacturerCode, boolean turnOnAPSEncryption, DefaultRecordCallback<DiscoverAttributeListRecord> callBack) {
        // Building the record looks up or creates the endpoint and the cluster descriptor on the
        // given side, which the verdicts below fill.
        DiscoverAttributeListRecord record = new DiscoverAttributeListRecord(getId("Discover Local Attribute List", localDevice, dstEndpointId, clusterId,
                clusterSide.getCode()), createNodeDescriptor(idObject), idObject, dstEndpointId, clusterSide, clusterId, manufacturerCode, turnOnAPSEncryption, callBack);
        // The side code is sent as a one-byte value, in the list request and again in every
        // attribute request built below.
        UInt8 side = new UInt8((short) clusterSide.getCode());
        RHAAttributeListRequest request = new RHAAttributeListRequest();
        request.setEndpointID(dstEndpointId);
        request.setClusterID(clusterId);
        request.setClusterServerClient(side);
        DialogueEntry entry = DialogueUtils.createFrameSequenceResponseEntry(record, record.createActiveEntryAtStart(localDevice.connection, request), RESPONSE_TIMEOUT_MS, new RHAAttributeListResponse());
        // Once the list arrives, it is stored in the cluster descriptor. One request and response
        // pair is then built per attribute ID, each chained after the one before, and the chain is
        // started.
        entry.verdictList.add(new DialogueVerdict("Attribute List", (prev, next, alt) -> {
            RHAAttributeListResponse response = (RHAAttributeListResponse) prev.resultEventObject.eventObj;
            DeviceTable.updateAttributeList(record.clusterDescriptor, response);
            DialogueEntry first = null;
            DialogueEntry last = null;
            for (AttributeID attributeId : response.getAttributeList().getValue()) {
                RHAAttributeRequest attributeRequest = new RHAAttributeRequest();
                attributeRequest.setEndpointID(dstEndpointId);
                attributeRequest.setClusterID(clusterId);
                attributeRequest.setClusterServerClient(side);
                attributeRequest.setAttributeID(attributeId);
                // The first request follows a fresh empty verdict and later ones follow the
                // previous response entry, so attributes are asked one at a time in list order.
                // For IDs 0x0000 then 0x0001, the request for 0x0001 runs after the response entry
                // of 0x0000.
                DialogueEntry requestEntry = last == null ? record.createNextActiveEntry(new DialogueVerdict(), prev.connection, attributeRequest)
                        : record.createNextActiveEntry(last, prev.connection, attributeRequest);
                // Only the head of the chain is kept for activation; the rest start from their
                // predecessors.
                first = first == null ? requestEntry : first;
                // last moves on to this attribute's response entry, which the next attribute's
                // request will follow.
                last = DialogueUtils.createFrameSequenceResponseEntry(record, requestEntry, RESPONSE_TIMEOUT_MS, new RHAAttributeResponse());
                last.verdictList.add(new DialogueVerdict("Attribute", (attributePrev, attributeNext, attributeAlt) -> {
                    RHAAttributeResponse attribute = (RHAAttributeResponse) attributePrev.resultEventObject.eventObj;
                    // attributeId is captured per loop iteration, so each verdict updates the
                    // record of its own attribute with its property bitmask and value.
                    DeviceTable._updateAttributeRecord(record.clusterDescriptor, attributeId, attribute.getAttributePropertyBitmask(),
                            new AnyType(attribute.getAttribute()));
                }));
            }
            // An empty attribute list builds no entries, so nothing is added to the dialogue.
            if (first != null) {
                record.dialogue.addToActive(first);
            }
        }));
        // The ending verdict waits for the attribute entries started above.
        entry.verdictList.add(record.useEndingVerdict());
        return record;
    }

    @Override
    public DiscoverNodesRecord discoverNodes(Object idObject, Integer startIndex, DefaultRecordCallback<DiscoverNodesRecord> callBack) {
        // This and the other unsupported steps throw at once, before any record or dialogue is
        // created.
        throw new UnsupportedOperationException("The local module has no nodes to discover");
    }

    @Override
    public DiscoverEui64Record buildDiscoverEui64(NodeId nodeId, DefaultRecordCallback<DiscoverEui64Record> callback) {
        throw new UnsupportedOperationException("The local module's EUI64 comes with its module info");
    }

    @Override
    public DiscoverAttributeValuesRecord discoverAttributeValues(Collection<AttributeRecord> attributeRecords, boolean turnOnAPSEncryption,
            DefaultRecordCallback<DiscoverAttributeValuesRecord> callback) {
        throw new UnsupportedOperationException("Local attribute values are read with their attribute list");
    }

    @Override
    public DiscoverManufacturerCodeRecord discoverManufacturerCode(Object idObject, DefaultRecordCallback<DiscoverManufacturerCodeRecord> callback) {
        throw new UnsupportedOperationException("The local module has no node descriptor to ask");
    }

    @Override
    public DiscoverCommandRecord discoverCommands(Object id, UInt8 endpointID, DiscoverCommandEnum typeOfCommands, ClusterID clusterID,
            ClusterSideEnum clusterSide, boolean turnOnAPSEncryption, DefaultRecordCallback<DiscoverCommandRecord> callback) {
        throw new UnsupportedOperationException("The local module's commands are those registered in its configuration");
    }
}
