/*
 * Wraps one ZigBee endpoint's SimpleDescriptor as a DeviceModel, built through createDeviceModel
 * for a ConnectedParent. The constructor registers the discovery, binding, reporting and raw
 * ZCL/ZDO functions plus a ProtocolProperty, then subscribes to the descriptor's cluster updates,
 * and releaseResources undoes that subscription. Each cluster update adds a
 * DefaultClusterProperty. A server-side OTA cluster also creates an OTA server handler, and
 * selected client clusters also send a cluster revision attribute write over the local connection.
 * Incoming commands reach property handlers and protocol event listeners only when their node ID
 * and endpoint match this descriptor.
 */
package com.telnoren.rotarrandevicemodel;

import com.telnoren.otaupgrade.OTAServerHandler;
import com.telnoren.rapidconnectdevice.AttributeReportManager;
import com.telnoren.rapidconnectdevice.BindingBuilder;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rapidconnectdevice.zcl.CommandRecord;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.zigbee.function.BindRequestFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ConfigureReportingFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.DiscoverAttributeListFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.DiscoverClusterFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.DiscoverPropertiesAndFunctionsFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.UnbindRequestFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ZCLBroadcastFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ZCLMulticastFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ZCLUnicastFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ZDOBroadcastFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ZDOUnicastFunction;
import com.telnoren.rotarrandevicemodel.zigbee.property.DefaultClusterProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.PropertyCommandHandler;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAttributeWrite;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.LinkedList;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import belrarix.zigbee.ZigBeeInformationServiceProvider;

/**
 * RapidConnectSerialDeviceModel is a DeviceModel based upon the ZigBee SimpleDescriptor Object.
 */
public class RapidConnectSerialDeviceModel extends DeviceModel implements SimpleDescriptor.ClusterDataUpdate {

    /**
     * The owning parent; its localDevice and commandBuilder supply the connections and builders
     * used by functions, cluster properties and attribute writes.
     */
    private final ConnectedParent connectedParent;
    private final SimpleDescriptor mSimpleDescriptor;
    /**
     * Empty until clusterDataUpdate reports a server-side OTA cluster.
     */
    private Optional<OTAServerHandler> otaServerHandler = Optional.empty();

    private static final int OTA_CLUSTER_ID = 0x0019;

    private static final int CLUSTER_REVISION_ATTRIBUTE = 0xFFFD;
    /**
     * Compared with ClusterDescriptor.clientOrServer to detect the server side of the OTA cluster;
     * CLUSTER_REVISION_ATTRIBUTE above is the attribute ID every revision write targets.
     */
    private static final byte SERVER = 0x01;

    /**
     * Returns whatever clusterDataUpdate last stored, and stays empty if no server-side OTA
     * cluster was reported.
     */
    public Optional<OTAServerHandler> getOTAServerHandler() {
        return otaServerHandler;
    }


    public static DeviceModel createDeviceModel( ConnectedParent parent, SimpleDescriptor sD ) {

        // A null descriptor is rejected with IllegalArgumentException before any construction
        // work.
        if( sD == null ) {
            throw new IllegalArgumentException( "RapidConnectSerialDeviceModel.createDeviceModel passed null argument." );
        }
        // Joins the parent ID text and the endpoint text with no separator; for example a parent
        // printing as ABC and endpoint 1 give ABC1.
        String id = String.format( "%s%s", parent.getID(), sD.endpointId.toString() );

        return new RapidConnectSerialDeviceModel( parent, id, sD );
    }

    private RapidConnectSerialDeviceModel( ConnectedParent parent, String id, SimpleDescriptor sD ) {

        // The last argument is true only when the endpoint value is 0x01.
        super( parent, parent.getID(), sD.endpointId, sD.endpointId.getValue() == 0x01 );

        connectedParent = parent;
        mSimpleDescriptor = sD;

        DiscoveryBuilder discoveryBuilder = connectedParent.localDevice.localZigBeeDiscoveryManager;

        BindingBuilder bindingBuilder = new BindingBuilder( parent.localDevice );

        addFunction( new DiscoverPropertiesAndFunctionsFunction(mSimpleDescriptor, discoveryBuilder) );

        addFunction( new DiscoverClusterFunction( discoveryBuilder, mSimpleDescriptor ) );

        addFunction( new DiscoverAttributeListFunction( discoveryBuilder, mSimpleDescriptor ) );

        // Bind, unbind and ConfigureReportingFunction receive
        // parent.deviceModelTable::getDeviceModel as a lookup into the shared table rather than a
        // fixed model.
        addFunction( new BindRequestFunction( bindingBuilder, parent.deviceModelTable::getDeviceModel ) );

        addFunction( new UnbindRequestFunction( bindingBuilder, parent.deviceModelTable::getDeviceModel ) );

        addFunction( new ConfigureReportingFunction(
                                                    new AttributeReportManager( parent.localDevice ),
                                                    mSimpleDescriptor.endpointId,
                                                    parent.deviceModelTable::getDeviceModel,
                                                    ZigBeeInformationServiceProvider.getInstance()
                                                            .getZigBeeInformationService()
                                                )
                    );

        // The lambda reads protocolEventHandlers when a result arrives, so handlers added after
        // construction also get results from the five raw ZCL and ZDO functions below.
        Consumer<String> resultHandler = result -> protocolEventHandlers.forEach(consumer -> consumer.accept(result));
        ZigbeeCommandBuilder builder = connectedParent.commandBuilder;
        addFunction(new ZCLUnicastFunction(builder, resultHandler));
        addFunction(new ZCLBroadcastFunction(builder, resultHandler));
        addFunction(new ZCLMulticastFunction(builder, resultHandler));
        addFunction(new ZDOUnicastFunction(builder, resultHandler));
        addFunction(new ZDOBroadcastFunction(builder, resultHandler));

        // Read-only view of this endpoint's descriptor as JSON.
        addProperty( new ProtocolProperty( this, mSimpleDescriptor ) );

        // Register for cluster updates of the SimpleDescriptor.
        mSimpleDescriptor.addClusterUpdateListener( this );

        LOG.debug( "{} {}", getClass().getSimpleName(), mSimpleDescriptor.endpointId );

    }

    @Override
    protected void releaseResources() {
        // Drops the cluster listener registered in the constructor; ParentDevice calls
        // releaseResources when this model is removed, or when the DeviceModelTable already held a
        // model with the same ID and returned that one instead.
        mSimpleDescriptor.removeClusterUpdateListener( this );
    }

    @Override
    public DeviceFunctionType getDeviceType() {
        // The device ID is masked to 16 bits and narrowed to short, so values from 0x8000 up
        // become negative, for example 0x8001 becomes -32767.
        return DeviceFunctionType.getDeviceFunctionTypeFromZigbee(  (short)(mSimpleDescriptor.application_device_id.getValue() & 0xFFFF) );
    }

    @Override
    public <T> Optional<T> getID( Class<T> id ) {
        // A UInt8 request is answered with the endpoint ID; any other class is looked up on the
        // node descriptor.
        if( id == UInt8.class ) {

            T idObject = (T) mSimpleDescriptor.endpointId;
            return Optional.of( idObject );
        }

        return mSimpleDescriptor.nodeDescriptor.getID( id );
    }

    @Override
    public Stream<String> getIDs() {

        // Order is IEEE address, node ID, then endpoint; absent addresses are skipped, so the
        // stream holds one to three strings.
        LinkedList<String> idList = new LinkedList<>();

        Optional<IEEEAddress> addr = mSimpleDescriptor.nodeDescriptor.getID(IEEEAddress.class);
        addr.ifPresent(lAddr -> idList.add(lAddr.toString()));

        Optional<NodeId> nodeId = mSimpleDescriptor.nodeDescriptor.getID(NodeId.class);
        nodeId.ifPresent(lAddr -> idList.add(lAddr.toString()));

        idList.add(mSimpleDescriptor.endpointId.toString());

        return idList.stream();
    }

    @Override
    public void clusterDataUpdate( ClusterDescriptor cD ) {

        LOG.debug( "ClusterDataUpdate {} {} {}", cD.clientOrServer, cD.clusterId, cD.getAttributeCount() );

        // A later server-side OTA report replaces any handler created earlier.
        if(cD.clusterId.equals(new ClusterID(OTA_CLUSTER_ID)) && cD.clientOrServer == SERVER) {
            otaServerHandler = Optional.of(OTAServerHandler.createOTAServerHandler(connectedParent.localDevice.connection, cD.simpleDescriptor.endpointId));
        }

        // Every reported cluster, client or server, gets its own property backed by the remote
        // discovery manager and command builder.
        addProperty( new DefaultClusterProperty( cD,
                                                 this,
                                                 connectedParent.localDevice.remoteDiscoveryManager,
                                                 connectedParent.commandBuilder) );

        // Server-side clusters stop here; client ones may trigger a revision write in
        // clusterRevisionModification.
        if(cD.isClient())
        {
            clusterRevisionModification(cD);
        }
    }

    private void clusterRevisionModification(ClusterDescriptor clusterDescriptor)
    {
        // Maps cluster IDs to the revision to announce, such as 1 (Power Configuration) to 2; IDs
        // not listed send nothing.
        switch(clusterDescriptor.clusterId.getValue())
        {
            case 0:
                //Basic Client Send Cluster Revision 3
                LOG.info("Updating Cluster Revision Attribute For Basic");
                createClusterRevisionAttributeWrite(clusterDescriptor,3);
                break;
            case 1:
                //Power Configuration Client Send Cluster Revision 2
                LOG.info("Updating Cluster Revision Attribute For Power Config");
                createClusterRevisionAttributeWrite(clusterDescriptor,2);
                break;
            case 3:
                //Identify Client Send Cluster Revision 2
                LOG.info("Updating Cluster Revision Attribute For Identify");
                createClusterRevisionAttributeWrite(clusterDescriptor,2);
                break;
            case 9:
                //Alarms Client Send Cluster Revision 1
                LOG.info("Updating Cluster Revision Attribute For Alarms");
                createClusterRevisionAttributeWrite(clusterDescriptor,1);
                break;
            case 257:
                //Door Lock Client Send Cluster Revision 3
                LOG.info("Updating Cluster Revision Attribute For Door Lock");
                createClusterRevisionAttributeWrite(clusterDescriptor,3);
            default:
                break;
        }
    }

    private void createClusterRevisionAttributeWrite(ClusterDescriptor clusterDescriptor, int revision)
    {
        // Builds one write of CLUSTER_REVISION_ATTRIBUTE for this endpoint and the given cluster,
        // then sends it directly on the local connection; for revision 3 the payload is UInt16 3
        // inside an AnyType.
        RHAAttributeWrite attributeWrite = new RHAAttributeWrite();
        attributeWrite.setClusterID(clusterDescriptor.clusterId);
        attributeWrite.setAttributeID(new AttributeID(CLUSTER_REVISION_ATTRIBUTE));
        attributeWrite.setEndpointID(this.mSimpleDescriptor.endpointId);
        // Carries the descriptor's client/server flag through, widened to short for the UInt8
        // constructor.
        attributeWrite.setClusterServerClient(new UInt8((short)clusterDescriptor.clientOrServer));
        AnyType anyType = new AnyType();
        UInt16 revisionValue = new UInt16(revision);
        anyType.setValue(revisionValue);
        attributeWrite.setAttribute(anyType);
        connectedParent.localDevice.connection.sendMessage(attributeWrite);
    }

    @Override
    public void onCommand( CommandRecord record )
    {
        // Filters to records from this node and endpoint; the get throws NoSuchElementException if
        // the node descriptor has no NodeId.
        if (record.nodeId.equals(mSimpleDescriptor.nodeDescriptor.getID(NodeId.class).get()) &&
            record.endpointId.equals(mSimpleDescriptor.endpointId)) {

            // Property handlers see the record first, then each protocol event handler receives it
            // serialized to JSON with gson.
            for (PropertyCommandHandler p : propertyCommandHandlers) {
                p.handlePropertyCommand(record);
            }
            for (Consumer<String> h : protocolEventHandlers) {
                h.accept(gson.toJson(record));
            }
        }
    }
}
