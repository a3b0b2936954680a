/*
 * Declares the discovery steps a device can offer, each taking a callback and returning the record
 * that collects what it finds. Subclasses choose where records store results through
 * createNodeDescriptor, which the endpoint list record calls from its own constructor. Subclasses
 * also share the local device they start from. The nested command record gathers command IDs as
 * they are reported.
 */
package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds the dialogues that find out the nodes, endpoints, clusters, attributes and commands seen
 * from the local device.
 */
public abstract class DiscoveryBuilder extends DialogueBuilder {

    /**
     * Set once by the constructor and read by subclasses, for example for the connection that
     * requests go out on and for the local node descriptor.
     */
    protected final MMBDevice localDevice;

    public DiscoveryBuilder(MMBDevice localDevice) {
        this.localDevice = localDevice;
    }

    /**
     * The node descriptor a record of this builder fills.
     */
    protected abstract NodeDescriptor createNodeDescriptor(Object idObject);

    /**
     * An implementation that cannot offer a step may throw instead of returning a record, as the
     * local builder does for node discovery.
     */
    public abstract DiscoverNodesRecord discoverNodes(Object idObject, Integer startIndex, DefaultRecordCallback<DiscoverNodesRecord> callBack);

    public abstract DiscoverEui64Record buildDiscoverEui64(NodeId nodeId, DefaultRecordCallback<DiscoverEui64Record> callback);

    public abstract DiscoverEndpointListRecord discoverEndpointList(Object idObject, DefaultRecordCallback<DiscoverEndpointListRecord> callBack);

    public abstract DiscoverClusterListRecord discoverClusterList(Object idObject, UInt8 endpointId, DefaultRecordCallback<DiscoverClusterListRecord> callBack);

    /**
     * Results land in the cluster descriptor that the returned record looks up for this endpoint,
     * side and cluster.
     */
    public abstract DiscoverAttributeListRecord discoverAttributeList(Object idObject, UInt8 dstEndpointId, ClusterSideEnum clusterSide, ClusterID clusterId,
            UInt16 manufacturerCode, boolean turnOnAPSEncryption, DefaultRecordCallback<DiscoverAttributeListRecord> callBack);

    public abstract DiscoverAttributeValuesRecord discoverAttributeValues(Collection<AttributeRecord> attributeRecords, boolean turnOnAPSEncryption,
            DefaultRecordCallback<DiscoverAttributeValuesRecord> callback);

    public abstract DiscoverManufacturerCodeRecord discoverManufacturerCode(Object idObject, DefaultRecordCallback<DiscoverManufacturerCodeRecord> callback);

    public abstract DiscoverCommandRecord discoverCommands(Object id, UInt8 endpointID, DiscoverCommandEnum typeOfCommands, ClusterID clusterID,
            ClusterSideEnum clusterSide, boolean turnOnAPSEncryption, DefaultRecordCallback<DiscoverCommandRecord> callback);

    /**
     * Result of a command discovery on one cluster side: the IDs of the commands found.
     */
    public static class DiscoverCommandRecord extends DefaultRecord<DiscoverCommandRecord> {

        /**
         * This field and the next two are fixed at construction, so a callback can tell which
         * cluster, side and kind of command the gathered list belongs to.
         */
        public final ClusterID clusterID;
        public final ClusterSideEnum clusterSide;
        public final DiscoverCommandEnum commandType;
        /**
         * A copy-on-write list, so a response handler can add IDs while another thread iterates
         * over the commands found without a concurrent-modification error.
         */
        public final List<UInt8> commands = new CopyOnWriteArrayList<>();

        public DiscoverCommandRecord(String name, ClusterID clusterID, ClusterSideEnum clusterSide, DiscoverCommandEnum commandType,
                                     DefaultRecordCallback<DiscoverCommandRecord> callback) {
            super(name, callback);
            this.clusterID = clusterID;
            this.clusterSide = clusterSide;
            this.commandType = commandType;
        }

        /**
         * Appends in arrival order with no duplicate check, so an ID that is reported twice
         * appears twice in the list.
         */
        public void addCommand(UInt8 commandID) {
            commands.add(commandID);
        }
    }
}
