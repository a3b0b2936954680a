/*
 * Discovers the clusters of one endpoint and then the attributes of each cluster, in two stages
 * driven by callbacks. buildFunction starts only the cluster-list request and returns its record.
 * localDiscoverClusterListCallback then issues one attribute-list request per reported cluster and
 * attaches each new dialogue's starting entries to the cluster-list dialogue.
 * localDiscoverAttributeListCallback only logs what came back. The shared DiscoveryBuilder sends
 * every request and provides the LOG that each log line here uses.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.DiscoverAttributeListRecord;
import com.telnoren.rapidconnectdevice.DiscoverClusterListRecord;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt16;

import belrarix.zigbee.ZigBee;

/**
 * This Function is used to discover the Properties and Functions of a Device. The clusters of the
 * {@link SimpleDescriptor}'s endpoint are discovered first, then the attributes of each cluster.
 */
public class DiscoverPropertiesAndFunctionsFunction extends DeviceFunction<DiscoverClusterListRecord> {
    /**
     * In both stages the requests take the node ID, endpoint and default manufacturer code from
     * this field, while the list of clusters to walk comes from the descriptor inside the returned
     * record.
     */
    public final SimpleDescriptor simpleDescriptor;
    /**
     * Sends the cluster-list and attribute-list requests and supplies the LOG used by every
     * callback below.
     */
    public final DiscoveryBuilder discoveryManager;
    public static final String readInfoName = "Discover Properties and Functions";

    public DiscoverPropertiesAndFunctionsFunction(SimpleDescriptor simpleDescriptor, DiscoveryBuilder discoveryManager) {
        super(readInfoName);
        this.simpleDescriptor = simpleDescriptor;
        this.discoveryManager = discoveryManager;
    }

    @Override
    public DiscoverClusterListRecord buildFunction(FunctionResult<DiscoverClusterListRecord> functionResult) {
        // Only the first stage is sent here; attribute discovery happens later, inside the
        // callback passed as the last argument.
        return discoveryManager.discoverClusterList(simpleDescriptor.nodeDescriptor.getID(), simpleDescriptor.endpointId, this::localDiscoverClusterListCallback
        );
    }

    /**
     * Runs once the cluster-list dialogue ends. On success it walks the descriptors for argument 1
     * and then for argument 0, which the log labels server and client clusters. On any other
     * status it only logs a warning, so no attribute discovery is issued.
     */
    private void localDiscoverClusterListCallback(DiscoverClusterListRecord record) {
        if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
            // Collects one debug line, for example 'Discovered on node N manufacturer code M
            // endpoint E Server Clusters A B Client Clusters C', written after both loops finish.
            StringBuilder buf = new StringBuilder();
            buf.append("Discovered on node ").append(record.simpleDescriptor.nodeDescriptor.getName()).append(" manufacturer code ").append(record.simpleDescriptor.nodeDescriptor.getManufacturerCode().toString()).append(" endpoint ").append(record.simpleDescriptor.endpointId.toString());
            buf.append(" Server Clusters");
            for (ClusterDescriptor cD : record.simpleDescriptor.getClusterDescriptors(1)) {
                buf.append(" ").append(cD.clusterId.toString());
                // Each cluster starts with no APS encryption and the node's own manufacturer code;
                // only a cluster equal to ZigBee.WWAHU_CID switches to encryption and to
                // ZigBee.WWAHU_MANUFACTURER_CODE.
                boolean turnOnApsEncryption = false;
                UInt16 manufacturerCode = simpleDescriptor.nodeDescriptor.getManufacturerCode();
                if (cD.clusterId.equals(ZigBee.WWAHU_CID)) {
                    turnOnApsEncryption = true;
                    manufacturerCode = new UInt16(ZigBee.WWAHU_MANUFACTURER_CODE.getValue());
                }
                // The side sent in the request comes from the descriptor's own clientOrServer
                // value, not from which loop is running.
                DiscoverAttributeListRecord dALRecord = discoveryManager.discoverAttributeList(
                        simpleDescriptor.nodeDescriptor.getID(),
                        simpleDescriptor.endpointId,
                        new ClusterSideEnum(cD.clientOrServer),
                        cD.clusterId,
                        manufacturerCode,
                        turnOnApsEncryption,
                        this::localDiscoverAttributeListCallback);
                // Adds the starting entries of the new attribute dialogue to the active entries of
                // the cluster-list record's dialogue.
                record.dialogue.addToActive(dALRecord.dialogue.getStartingEntries());
            }
            buf.append(" Client Clusters");
            // Same steps as the loop above, for the descriptors selected by 0; a change to the
            // encryption or manufacturer-code rule must be made in both loops.
            for (ClusterDescriptor cD : record.simpleDescriptor.getClusterDescriptors(0)) {
                buf.append(" ").append(cD.clusterId.toString());
                boolean turnOnApsEncryption = false;
                UInt16 manufacturerCode = simpleDescriptor.nodeDescriptor.getManufacturerCode();
                if (cD.clusterId.equals(ZigBee.WWAHU_CID)) {
                    turnOnApsEncryption = true;
                    manufacturerCode = new UInt16(ZigBee.WWAHU_MANUFACTURER_CODE.getValue());
                }
                DiscoverAttributeListRecord dALRecord = discoveryManager.discoverAttributeList(
                        simpleDescriptor.nodeDescriptor.getID(),
                        simpleDescriptor.endpointId,
                        new ClusterSideEnum(cD.clientOrServer),
                        cD.clusterId,
                        manufacturerCode,
                        turnOnApsEncryption,
                        this::localDiscoverAttributeListCallback);
                record.dialogue.addToActive(dALRecord.dialogue.getStartingEntries());
            }
            discoveryManager.LOG.debug(buf.toString());
        } else {
            // Node ID and endpoint come from the record's descriptor, and the status is printed as
            // its string form.
            discoveryManager.LOG.warn("Failed Discover Cluster List For Node {} Endpoint {} Status: {}",
                    record.simpleDescriptor.nodeDescriptor.getID().toString(),
                    record.simpleDescriptor.endpointId.toString(), record.status.toString());
        }
    }

    /**
     * Runs once per attribute-list dialogue, that is, once per cluster started above; it logs and
     * stores nothing.
     */
    private void localDiscoverAttributeListCallback(DiscoverAttributeListRecord record) {
        if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
            // Builds the ID list by repeated formatting: for IDs A and B, s goes from '' to ' A'
            // to ' A B', so the logged list starts with a space.
            String s = "";
            for (AttributeID aID : record.attributeIDList) {
                s = String.format("%s %s", s, aID);
            }
            discoveryManager.LOG.debug("Discovered attributes on node {} endpoint {} cluster {} {} attributes {}", record.clusterDescriptor.simpleDescriptor.nodeDescriptor, record.clusterDescriptor.simpleDescriptor.endpointId, record.clusterDescriptor.clientOrServer, record.clusterDescriptor.clusterId, s);
        } else {
            discoveryManager.LOG.warn("Failed Discover Attribute List For Node {} Endpoint {} Cluster {} {} Status: {}",
                    record.clusterDescriptor.simpleDescriptor.nodeDescriptor.getID().toString(),
                    record.clusterDescriptor.simpleDescriptor.endpointId.toString(),
                    record.clusterDescriptor.clientOrServer,
                    record.clusterDescriptor.clusterId,
                    record.status.toString());
        }
    }
}
