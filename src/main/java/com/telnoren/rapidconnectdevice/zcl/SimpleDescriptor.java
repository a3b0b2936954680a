package com.telnoren.rapidconnectdevice.zcl;

import belrarix.utilities.SerialUtil;
import com.google.gson.JsonObject;
import com.telnoren.rapidconnectdevice.NodeDescriptor;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * One endpoint of a node: its application profile, device and version, and its clusters, client
 * side (0) and server side (1). Cluster listeners hear of every cluster added or updated.
 */
public class SimpleDescriptor {

    public interface ClusterDataUpdate {
        void clusterDataUpdate(ClusterDescriptor clusterDescriptor);
    }

    public final NodeDescriptor nodeDescriptor;
    public UInt8 endpointId;
    public UInt16 application_profile_id = new UInt16();
    public UInt16 application_device_id = new UInt16();
    public UInt8 application_device_version = new UInt8();

    /**
     * Client clusters at index 0, server clusters at index 1, each ordered by cluster ID.
     */
    private final List<Map<Integer, ClusterDescriptor>> clusters = List.of(new ConcurrentSkipListMap<>(), new ConcurrentSkipListMap<>());
    private final Queue<ClusterDataUpdate> clusterListeners = new ConcurrentLinkedQueue<>();

    public SimpleDescriptor(NodeDescriptor nodeDescriptor, UInt8 endpointId) {
        this.nodeDescriptor = nodeDescriptor;
        this.endpointId = endpointId;
    }

    public Collection<ClusterDescriptor> getClusterDescriptors(int side) {
        return Collections.unmodifiableCollection(clusters.get(side).values());
    }

    /**
     * The descriptor of the cluster on that side, added (and the listeners told) when the endpoint
     * has none yet.
     */
    public synchronized ClusterDescriptor getClusterDescriptor(int side, int clusterId) {
        ClusterDescriptor cD = clusters.get(side).get(clusterId);
        if (cD == null) {
            cD = new ClusterDescriptor(this, (byte) side, new ClusterID(clusterId));
            updateClusterDescriptor(cD);
        }
        return cD;
    }

    /**
     * Adds the cluster, or replaces the one with its ID and side, and tells the listeners.
     */
    public void updateClusterDescriptor(ClusterDescriptor clusterDescriptor) {
        clusters.get(clusterDescriptor.clientOrServer).put(clusterDescriptor.clusterId.getValue(), clusterDescriptor);
        for (ClusterDataUpdate listener : clusterListeners) {
            listener.clusterDataUpdate(clusterDescriptor);
        }
    }

    public void addClusterUpdateListener(ClusterDataUpdate listener) {
        clusterListeners.add(listener);
    }

    public void removeClusterUpdateListener(ClusterDataUpdate listener) {
        clusterListeners.remove(listener);
    }

    /**
     * The node ID, endpoint ID and EUI64 as hex strings, most significant byte first; an ID the
     * node does not have yet is left out.
     */
    public String toJsonString() {
        JsonObject json = new JsonObject();
        nodeDescriptor.getID(NodeId.class).ifPresent(id -> json.addProperty("nodeId", SerialUtil.toHexString(id.getBytes(), false, true)));
        json.addProperty("endpointId", SerialUtil.toHexString(endpointId.getBytes(), false, true));
        nodeDescriptor.getID(IEEEAddress.class).ifPresent(id -> json.addProperty("eui", SerialUtil.toHexString(id.getBytes(), false, true)));
        return json.toString();
    }

    @Override
    public String toString() {
        return nodeDescriptor.getName() + " endpoint " + endpointId;
    }
}
