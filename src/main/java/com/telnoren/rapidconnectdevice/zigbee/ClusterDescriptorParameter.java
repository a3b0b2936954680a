/*
 * Names one cluster of a remote node by node ID, endpoint, cluster side and cluster ID, held in
 * four final fields with getters. The class defines no equals or hashCode, so two instances with
 * the same values count as different map keys.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt8;

/**
 * Names one cluster of a node: node, endpoint, cluster side and cluster ID.
 */
public class ClusterDescriptorParameter {
    private final NodeId nodeId;
    private final UInt8 endpointID;
    private final ClusterSideEnum clusterSide;
    private final ClusterID clusterID;

    public ClusterDescriptorParameter(NodeId nodeId, UInt8 endpointID, ClusterSideEnum clusterSide, ClusterID clusterID) {
        this.nodeId = nodeId;
        this.endpointID = endpointID;
        this.clusterSide = clusterSide;
        this.clusterID = clusterID;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public UInt8 getEndpointID() {
        return endpointID;
    }

    public ClusterSideEnum getClusterSide() {
        return clusterSide;
    }

    public ClusterID getClusterID() {
        return clusterID;
    }
}
