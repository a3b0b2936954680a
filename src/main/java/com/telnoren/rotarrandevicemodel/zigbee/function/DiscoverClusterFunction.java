/*
 * Asks the DiscoveryBuilder for the cluster list of the node and endpoint in a fixed
 * SimpleDescriptor and logs what comes back. The function parameters are not read. The callback
 * writes only to the discovery manager's logger, never to the FunctionResult.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.DiscoverClusterListRecord;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.serial.types.UInt8;

public class DiscoverClusterFunction extends DeviceFunction<DiscoverClusterListRecord> {

    public static final String NAME = "Discover Cluster Function";

    private final DiscoveryBuilder discoveryManager;
    private final SimpleDescriptor simpleDescriptor;

    public DiscoverClusterFunction(DiscoveryBuilder discoveryManager, SimpleDescriptor simpleDescriptor) {
        super(NAME);
        this.discoveryManager = discoveryManager;
        this.simpleDescriptor = simpleDescriptor;
    }

    @Override
    protected DiscoverClusterListRecord buildFunction(FunctionResult<DiscoverClusterListRecord> functionResult) {
        Object id = simpleDescriptor.nodeDescriptor.getID();
        UInt8 endpointID = simpleDescriptor.endpointId;
        // The returned record is the result of buildFunction, and cluster details appear only in
        // the log.
        return discoveryManager.discoverClusterList(id, endpointID, this::localDiscoverClusterListCallback);
    }

    private void localDiscoverClusterListCallback(DiscoverClusterListRecord record) {
        if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
            // On success one debug line is built: the node name, the endpoint, then the server
            // cluster IDs and the client cluster IDs, each preceded by a space.
            StringBuffer buf = new StringBuffer();
            buf.append("Discovered on node ").append(record.simpleDescriptor.nodeDescriptor.getName()).append(" endpoint ").append(record.simpleDescriptor.endpointId.toString());
            buf.append(" Server Clusters");
            // 1 selects the server side, 0 the client side
            for (ClusterDescriptor cD: record.simpleDescriptor.getClusterDescriptors(1)) {
                buf.append(" ").append(cD.clusterId.toString());
            }
            buf.append(" Client Clusters");
            for (ClusterDescriptor cD: record.simpleDescriptor.getClusterDescriptors(0)) {
                buf.append(" ").append(cD.clusterId.toString());
            }
            discoveryManager.LOG.debug(buf.toString());
        } else {
            discoveryManager.LOG.warn("Failed Discover Cluster List For Node {} Endpoint {} Status: {}",
                record.simpleDescriptor.nodeDescriptor.getID().toString(),
                record.simpleDescriptor.endpointId.toString(),
                record.status.toString());
        }
    }
}
