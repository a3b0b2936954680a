package com.telnoren.stub;

import com.telnoren.serial.types.AnyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the module stand-in (not shipped): one ZigBee node with its endpoints, clusters and
 * attributes. The stand-in's module keeps its own configuration in one; the nodes it knows on its
 * network are more of them.
 */
public class Node {

    public final byte[] eui64;
    public int nodeId = 0xFFFE;
    /** Link to the module: hops away, and the quality of the last hop as the module hears it. */
    public int hops = 1;
    public int lqi = 255;
    public int rssi = -40;
    public final Map<Integer, Endpoint> endpoints = new LinkedHashMap<>();

    public Node(byte[] eui64) {
        this.eui64 = eui64;
    }

    public static class Endpoint {
        public final int id;
        public final int profileId;
        public final int deviceId;
        public final int deviceVersion;
        public final List<Integer> serverClusters;
        public final List<Integer> clientClusters;
        /** Attributes by cluster and side (see {@link #key}), each in the order they were defined. */
        public final Map<Integer, Map<Integer, Attribute>> attributes = new LinkedHashMap<>();
        /** The command ids passed through to the host, by cluster and side; an empty list passes all. */
        public final Map<Integer, List<Integer>> passthrough = new LinkedHashMap<>();

        public Endpoint(int id, int profileId, int deviceId, int deviceVersion, List<Integer> serverClusters, List<Integer> clientClusters) {
            this.id = id;
            this.profileId = profileId;
            this.deviceId = deviceId;
            this.deviceVersion = deviceVersion;
            this.serverClusters = new ArrayList<>(serverClusters);
            this.clientClusters = new ArrayList<>(clientClusters);
        }

        /** Side 1 is the server side, 0 the client side. */
        public boolean hasCluster(int clusterId, int side) {
            return (side == 1 ? serverClusters : clientClusters).contains(clusterId);
        }

        /** The attributes of a cluster side, or null when the endpoint has no such cluster. */
        public Map<Integer, Attribute> attributes(int clusterId, int side) {
            if (!hasCluster(clusterId, side)) {
                return null;
            }
            return attributes.computeIfAbsent(key(clusterId, side), k -> new LinkedHashMap<>());
        }

        public static int key(int clusterId, int side) {
            return clusterId << 1 | side;
        }
    }

    public static class Attribute {
        public final byte type;
        /** Bit 0 readable, bit 1 writable, bit 2 reportable. */
        public final byte properties;
        public AnyType value;

        /** Starts at the type's zero value (an empty string for the string types). */
        public Attribute(byte type, byte properties) {
            this.type = type;
            this.properties = properties;
            byte[] zero = new byte[64];
            zero[0] = type;
            value = new AnyType();
            value.setBytes(Arrays.copyOf(zero, value.getTypeLength(zero, 0)));
        }
    }
}
