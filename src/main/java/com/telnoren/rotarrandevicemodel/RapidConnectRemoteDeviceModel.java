/*
 * Models one endpoint of a remote Zigbee node as a DeviceModel, built from that endpoint's
 * SimpleDescriptor. The constructor registers discovery, binding, reporting and raw ZCL/ZDO
 * command functions and a protocol property. It then subscribes to the descriptor's cluster
 * updates and, when the local device is a RoutingMMBDevice, to incoming commands. Each reported
 * cluster gets a default property and an attribute listener, and attributeDataUpdate dispatches
 * each attribute record by cluster and attribute ID. That dispatch creates a specialised property
 * once and refreshes it on later records, or falls back to a generic property named by the
 * information service. releaseResources undoes both listener registrations, and onCommand forwards
 * commands addressed to this node and endpoint.
 */
package com.telnoren.rotarrandevicemodel;

import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.AttributeReportManager;
import com.telnoren.rapidconnectdevice.BindingBuilder;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.RoutingMMBDevice;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rapidconnectdevice.zcl.CommandRecord;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.zigbee.ZigBeePropertyOverrideStore;
import com.telnoren.rotarrandevicemodel.zigbee.function.BindRequestFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ConfigureReportingFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.DiscoverAttributeListFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.DiscoverClusterFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.DiscoverPropertiesAndFunctionsFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ThermostatFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.UnbindRequestFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ZCLBroadcastFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ZCLMulticastFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ZCLUnicastFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ZDOBroadcastFunction;
import com.telnoren.rotarrandevicemodel.zigbee.function.ZDOUnicastFunction;
import com.telnoren.rotarrandevicemodel.zigbee.property.AttributeProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.BatteryPercentageProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.DefaultClusterProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.FanModeProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.GenericAttributeProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.IASCIEAddressProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.LevelControlProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.LocalTemperatureProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.OccupancyProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.OccupancySensorTypeProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.OccupiedCoolingSetpointProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.OccupiedHeatingSetpointProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.OnOffProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.PropertyCommandHandler;
import com.telnoren.rotarrandevicemodel.zigbee.property.RunningModeProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.SystemModeProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.UnoccupiedCoolingSetpointProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.UnoccupiedHeatingSetpointProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.ZoneIDProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.ZoneStateProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.ZoneStatusProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.ZoneTypeProperty;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt8;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import belrarix.zigbee.Attribute;
import belrarix.zigbee.Cluster;
import belrarix.zigbee.ZigBee;
import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.ZigBeeInformationServiceProvider;
import belrarix.zigbee.zcl.cluster.FanControl;
import belrarix.zigbee.zcl.cluster.OnOff;
import belrarix.zigbee.zcl.cluster.Thermostat;

public class RapidConnectRemoteDeviceModel extends DeviceModel implements SimpleDescriptor.ClusterDataUpdate, ClusterDescriptor.AttributeDataUpdate {


    /**
     * Information service that gives each attribute a unique name. It resolves attribute names and
     * types and is handed to every attribute property this class builds.
     * ConfigureReportingFunction instead receives the provider's plain
     * getZigBeeInformationService.
     */
    private final ZigBeeInformationService zigBeeInformationService;
    /**
     * Remote node this endpoint belongs to. Its connectedParent supplies the localDevice, the
     * discovery manager and the command builder that nearly every function and property
     * constructor here receives.
     */
    public final RemoteParent remoteParent;
    /**
     * Descriptor of this endpoint. It provides the endpoint ID, the profile and device IDs, and
     * the node descriptor used for ID lookups, and it is the source of cluster update callbacks.
     */
    private final SimpleDescriptor mSimpleDescriptor;

    /**
     * Shared singleton that getProperty consults for a specialised property before it builds a
     * GenericAttributeProperty.
     */
    private final ZigBeePropertyOverrideStore propertyOverrideStore;

    /**
     * Rejects a null descriptor with IllegalArgumentException before the constructor would
     * dereference it. The model is returned only as its DeviceModel supertype.
     */
    public static DeviceModel createDeviceModel(RemoteParent parent, SimpleDescriptor SimpleDescriptor) {
        if (SimpleDescriptor == null) {
            throw new IllegalArgumentException("RapidConnectSerialDeviceModel.createDeviceModel passed null argument.");
        }
        return new RapidConnectRemoteDeviceModel(parent, SimpleDescriptor);
    }

    private RapidConnectRemoteDeviceModel(RemoteParent parent, SimpleDescriptor SimpleDescriptor) {
        // The last super argument is true only when the endpoint ID value equals 1.
        super(parent, parent.getID(), SimpleDescriptor.endpointId, SimpleDescriptor.endpointId.getValue() == 1);
        this.remoteParent = parent;
        mSimpleDescriptor = SimpleDescriptor;
        // The same discovery builder serves the three discovery functions, and one BindingBuilder
        // is shared by the bind and unbind functions.
        final DiscoveryBuilder discoveryBuilder = this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager;
        final BindingBuilder bindingBuilder = new BindingBuilder(parent.connectedParent.localDevice);
        addFunction(new DiscoverPropertiesAndFunctionsFunction(mSimpleDescriptor, discoveryBuilder));

        addFunction(new DiscoverClusterFunction(discoveryBuilder, mSimpleDescriptor));
        addFunction(new DiscoverAttributeListFunction(discoveryBuilder, mSimpleDescriptor));
        // The bind and unbind functions receive deviceModelTable::getDeviceModel so they can look
        // up other device models by themselves.
        addFunction(new BindRequestFunction(bindingBuilder, parent.deviceModelTable::getDeviceModel));
        addFunction(new UnbindRequestFunction(bindingBuilder, parent.deviceModelTable::getDeviceModel));
        // getLocalEndpoint is evaluated once here and yields the first local endpoint, or null
        // when the local node has no simple descriptors.
        addFunction(new ConfigureReportingFunction(new AttributeReportManager(parent.connectedParent.localDevice), getLocalEndpoint(),
                parent.deviceModelTable::getDeviceModel, ZigBeeInformationServiceProvider.getInstance().getZigBeeInformationService()));

        // Fans each result string out to every protocol event handler present at the time the
        // result arrives, not at construction time. The five command functions below share this
        // handler.
        Consumer<String> resultHandler = result -> {
            protocolEventHandlers.forEach(consumer -> consumer.accept(result));
        };

        final ZigbeeCommandBuilder builder = this.remoteParent.connectedParent.commandBuilder;
        addFunction(new ZCLUnicastFunction(builder, resultHandler));
        addFunction(new ZCLBroadcastFunction(builder, resultHandler));
        addFunction(new ZCLMulticastFunction(builder, resultHandler));
        addFunction(new ZDOUnicastFunction(builder, resultHandler));
        addFunction(new ZDOBroadcastFunction(builder, resultHandler));
        addProperty(new ProtocolProperty(this, this.mSimpleDescriptor));

        // After this call the descriptor reports clusters through clusterDataUpdate.
        // releaseResources removes this listener again.
        mSimpleDescriptor.addClusterUpdateListener(this);
        // Commands reach onCommand only when the local device is a RoutingMMBDevice. For any other
        // local device type this model never receives commands through this path.
        if (this.remoteParent.connectedParent.localDevice instanceof RoutingMMBDevice) {
            ((RoutingMMBDevice) this.remoteParent.connectedParent.localDevice).deviceTable.addCommandListener(this);
        }
        this.zigBeeInformationService = ZigBeeInformationServiceProvider.getInstance().getUniqueAttributeNameZigBeeInformationService();
        this.propertyOverrideStore = ZigBeePropertyOverrideStore.getInstance();
        LOG.debug("{} {}", this.getClass().getSimpleName(), this.mSimpleDescriptor.endpointId);
    }

    /**
     * Mirrors the constructor's two registrations, with the same instanceof check, so the command
     * listener is removed only when it was added.
     */
    @Override
    protected void releaseResources() {
        if (this.remoteParent.connectedParent.localDevice instanceof RoutingMMBDevice) {
            ((RoutingMMBDevice) this.remoteParent.connectedParent.localDevice).deviceTable.removeCommandListener(this);
        }
        mSimpleDescriptor.removeClusterUpdateListener(this);
    }

    @Override
    public DeviceFunctionType getDeviceType() {

        // The device ID is masked to its low 16 bits and then cast to short. For example, 0x0101
        // stays 257, while 0xFFFF becomes -1 as a short.
        return DeviceFunctionType.getDeviceFunctionTypeFromZigbee(ZigBee.ApplicationProfile.getApplicationProfile(mSimpleDescriptor.application_profile_id.getValue()), (short) (mSimpleDescriptor.application_device_id.getValue() & 0xffff));
    }

    /**
     * A UInt8 request is answered with the endpoint ID through an unchecked cast. Every other
     * class, such as IEEEAddress or NodeId, is delegated to the node descriptor, which decides
     * whether it is present.
     */
    @Override
    public <T> Optional<T> getID(Class<T> id) {
        if (id == UInt8.class) {
            T idObject = (T) mSimpleDescriptor.endpointId;
            return Optional.of(idObject);
        }
        return mSimpleDescriptor.nodeDescriptor.getID(id);
    }

    /**
     * Builds the list in a fixed order: IEEE address, node ID, then endpoint. Absent IDs are
     * skipped, but the endpoint is always added, so the stream has one to three entries.
     */
    @Override
    public Stream<String> getIDs() {
        final LinkedList<String> idList = new LinkedList<>();
        final Optional<IEEEAddress> addr = mSimpleDescriptor.nodeDescriptor.getID(IEEEAddress.class);
        addr.ifPresent( ieeeAddress -> idList.add(ieeeAddress.toString()));
        final Optional<NodeId> nodeId = mSimpleDescriptor.nodeDescriptor.getID(NodeId.class);
        nodeId.ifPresent( nodeIdValue -> idList.add(nodeIdValue.toString()));
        idList.add(mSimpleDescriptor.endpointId.toString());
        return idList.stream();
    }

    /**
     * Takes the endpoint of the first local simple descriptor in iteration order. It returns null
     * when there is none, and callers pass that null on unchanged. Each call re-reads the local
     * descriptors.
     */
    private UInt8 getLocalEndpoint() {
        final Iterator<SimpleDescriptor> iterator = this.remoteParent.connectedParent.localDevice.nodeDescriptor.getSimpleDescriptors().iterator();
        if (iterator.hasNext()) {
            final SimpleDescriptor next = iterator.next();
            return next.endpointId;
        } else {
            return null;
        }
    }

    /**
     * A registered property wins. Otherwise the name is resolved through the information service,
     * and an AttributeRecord is built against this endpoint. The override store is tried first and
     * a GenericAttributeProperty is the fallback. The new property is returned but not added, so
     * each lookup of an unregistered name builds a new object. An unknown name returns the empty
     * result from super.
     */
    @Override
    public Optional<DeviceProperty> getProperty(String propertyName) {
        Optional<DeviceProperty> property = super.getProperty(propertyName);
        if (!property.isPresent()) {
            Optional<Attribute> attributeOptional = zigBeeInformationService.getAttribute(propertyName);
            if (attributeOptional.isPresent()) {
                Attribute attribute = attributeOptional.get();
                Cluster cluster = attribute.getCluster();
                // Builds a fresh ClusterDescriptor for this endpoint from the attribute's side
                // code and cluster ID, rather than reusing one already reported by the descriptor.
                ClusterDescriptor clusterDescriptor = new ClusterDescriptor(mSimpleDescriptor, attribute.getClusterSide().getCode(), cluster.getClusterID());
                AttributeRecord attributeRecord = new AttributeRecord(clusterDescriptor, attribute.getAttributeID(), attribute.getPropertyBitmask());
                final Optional<DeviceProperty> deviceProperty = this.propertyOverrideStore.getDevicePropertyOverride(propertyName, attributeRecord,
                        this,
                        getLocalEndpoint(),
                        this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager,
                        this.remoteParent.connectedParent.commandBuilder,
                        zigBeeInformationService, this::updateProperty);
                if (deviceProperty.isPresent()) {
                    return deviceProperty;
                }
                GenericAttributeProperty genericAttributeProperty = new GenericAttributeProperty(propertyName, attribute.getType().getShortName(), attributeRecord, this,
                        this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager,
                        this.remoteParent.connectedParent.commandBuilder,
                        zigBeeInformationService, this::updateProperty);
                return Optional.of(genericAttributeProperty);
            }
        }
        // Reached when the property is already registered, or when the information service does
        // not know the name, in which case it is empty.
        return property;
    }

    /**
     * Runs once for each cluster reported by the descriptor. The attribute listener is added first
     * so that later attribute records for this cluster reach attributeDataUpdate. Only clusters
     * whose clientOrServer is 0x01 are checked for function creation, and every reported cluster
     * gets a default property.
     */
    @Override
    public void clusterDataUpdate(ClusterDescriptor clusterDescriptor) {
        LOG.debug("{} ClusterDataUpdate {} {} {}", this, clusterDescriptor.clientOrServer, clusterDescriptor.clusterId, clusterDescriptor.getAttributeCount());
        clusterDescriptor.addAttributeUpdateListener(this);
        if (clusterDescriptor.clientOrServer == 0x01) {
            switch (clusterDescriptor.clusterId.getValue()) {
                case 513: // Thermostat
                    // This branch alone adds a function after construction. It receives the
                    // current first local endpoint and this cluster's descriptor.
                    addFunction(new ThermostatFunction(getLocalEndpoint(), clusterDescriptor, this.remoteParent.connectedParent.commandBuilder));
                    break;
                default:
                    break;
            }
        }
        addDefaultClusterProperty(clusterDescriptor);
    }

    /**
     * Creates the property that represents the cluster as a whole and registers it with the model.
     */
    private void addDefaultClusterProperty(ClusterDescriptor clusterDescriptor) {
        final DefaultClusterProperty p = new DefaultClusterProperty(clusterDescriptor, this, this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager, this.remoteParent.connectedParent.commandBuilder);
        addProperty(p);
    }

    /**
     * oldRecord is not used. Records whose cluster clientOrServer is not 0x01 are dropped without
     * creating any property. The others are routed by cluster ID and then by attribute ID. For
     * example, a cluster 6 record with the ON_OFF attribute goes to addOnOffProperty, any other
     * cluster 6 attribute goes to the generic path, and an unlisted cluster always goes to the
     * generic path.
     */
    @Override
    public void attributeDataUpdate(AttributeRecord oldRecord, AttributeRecord newRecord) {
        final ClusterDescriptor clusterDescriptor = newRecord.clusterDescriptor;
        if (clusterDescriptor.clientOrServer == 0x01) {
            switch (clusterDescriptor.clusterId.getValue()) {
                case 1: // Power Configuration
                    handlePowerConfigAttributeRecord(newRecord);
                    break;
                case 6: // On/Off
                    if (newRecord.attributeId.equals(OnOff.Attribute.ON_OFF.getAttributeID())) {
                        addOnOffProperty(newRecord);
                    } else {
                        createGenericAttributeProperty(newRecord);
                    }
                    break;
                case 8: // Level Control
                    if (newRecord.attributeId.equals(LevelControlProperty.ATTRIBUTE_ID)) {
                        addLevelControlProperty(newRecord);
                    } else {
                        createGenericAttributeProperty(newRecord);
                    }
                    break;
                case 1280: // IAS Zone
                    handleIASZoneAttributeRecord(newRecord);
                    break;
                case 1030: // Occupancy Sensing
                    handleOccupancyAttributeRecord(newRecord);
                    break;
                case 513: // Thermostat
                    handleThermostatAttributeRecord(newRecord);
                    break;
                case 514: // Fan Control
                    handleFanControlAttributeRcord(newRecord);
                    break;
                default:
                    createGenericAttributeProperty(newRecord);
                    break;
            }
        }
    }

    /**
     * Fallback for attributes without a specialised property. The name and type come from the
     * information service, keyed by cluster, side and attribute. If either is missing, a warning
     * with the hex IDs is logged and the record is dropped. The resolved name is the registry key,
     * so a second record with the same name only refreshes the existing property.
     */
    private void createGenericAttributeProperty(AttributeRecord newRecord) {
        final ClusterID clusterID = newRecord.clusterDescriptor.clusterId;
        // Wraps the raw clientOrServer value as the side type that the information service lookups
        // require.
        final ClusterSideEnum clusterSide = new ClusterSideEnum(newRecord.clusterDescriptor.clientOrServer);
        final AttributeID attributeID = newRecord.attributeId;
        final Optional<String> name = zigBeeInformationService.getAttributeName(clusterID, clusterSide, attributeID);
        final Optional<String> type = zigBeeInformationService.getAttributeTypeName(clusterID, clusterSide, attributeID);
        if (!name.isPresent()) {
            LOG.warn("Unable To Get Attribute Name For Attribute '{}', From Cluster '{}', ClusterSide '{}'",
                    SerialUtil.toHexString(attributeID.getBytes(), false, true),
                    SerialUtil.toHexString(clusterID.getBytes(), false, true),
                    SerialUtil.toHexString(clusterSide.getBytes(), false, true));
            return;
        }
        if (!type.isPresent()) {
            LOG.warn("Unable To Get Attribute Type Information For Attribute '{}', From Cluster '{}', ClusterSide '{}'",
                    SerialUtil.toHexString(attributeID.getBytes(), false, true),
                    SerialUtil.toHexString(clusterID.getBytes(), false, true),
                    SerialUtil.toHexString(clusterSide.getBytes(), false, true));
            return;
        }
        // The first record for a name registers the property. Later records for that name only
        // notify it through triggerAttributeUpdate.
        if (!hasProperty(name.get())) {
            addProperty(new GenericAttributeProperty(name.get(), type.get(), newRecord, this, this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager, this.remoteParent.connectedParent.commandBuilder, zigBeeInformationService, this::updateProperty));
        } else {
            triggerAttributeUpdate(name.get());
        }
    }

    /**
     * Only FAN_MODE gets a dedicated property. Every other fan control attribute takes the generic
     * path.
     */
    private void handleFanControlAttributeRcord(AttributeRecord attributeRecord) {
        if (attributeRecord.attributeId.equals(FanControl.Attribute.FAN_MODE.getAttributeID())) {
            if (!hasProperty(FanModeProperty.NAME)){
                final FanModeProperty property = new FanModeProperty(attributeRecord, this, this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager, this.remoteParent.connectedParent.commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(property);
            } else {
                triggerAttributeUpdate(FanModeProperty.NAME);
            }
        } else {
            createGenericAttributeProperty(attributeRecord);
        }
    }

    /**
     * Maps five zone attributes to dedicated properties, and anything else goes to the generic
     * path. Each property is created on the first matching record and refreshed on later ones.
     */
    private void handleIASZoneAttributeRecord(AttributeRecord attributeRecord) {
        final DiscoveryBuilder discoveryManager = this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager;
        final ZigbeeCommandBuilder commandBuilder = this.remoteParent.connectedParent.commandBuilder;
        if (attributeRecord.attributeId.equals(IASCIEAddressProperty.ATTRIBUTE_ID)) {
            if (!hasProperty(IASCIEAddressProperty.NAME)) {
                final IASCIEAddressProperty property = new IASCIEAddressProperty(attributeRecord, this, discoveryManager, commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(property);
            } else {
                triggerAttributeUpdate(IASCIEAddressProperty.NAME);
            }
        } else if (attributeRecord.attributeId.equals(ZoneTypeProperty.ATTRIBUTE_ID)) {
            if (!hasProperty(ZoneTypeProperty.NAME)) {
                final ZoneTypeProperty property = new ZoneTypeProperty(attributeRecord, this, discoveryManager, commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(property);
            } else {
                triggerAttributeUpdate(ZoneTypeProperty.NAME);
            }
        } else if (attributeRecord.attributeId.equals(ZoneStateProperty.ATTRIBUTE_ID)) {
            if (!hasProperty(ZoneStateProperty.NAME)) {
                final ZoneStateProperty property = new ZoneStateProperty(attributeRecord, this, discoveryManager, commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(property);
            } else {
                triggerAttributeUpdate(ZoneStateProperty.NAME);
            }
        } else if (attributeRecord.attributeId.equals(ZoneStatusProperty.ATTRIBUTE_ID)) {
            if (!hasProperty(ZoneStatusProperty.NAME)) {
                final ZoneStatusProperty property = new ZoneStatusProperty(attributeRecord, this, discoveryManager, commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(property);
                // Zone status alone among the zone properties is also registered as a command
                // handler, so onCommand passes matching commands to it.
                addPropertyCommandListener(property);
            } else {
                triggerAttributeUpdate(ZoneStatusProperty.NAME);
            }
        } else if (attributeRecord.attributeId.equals(ZoneIDProperty.ATTRIBUTE_ID)) {
            if (!hasProperty(ZoneIDProperty.NAME)) {
                final ZoneIDProperty property = new ZoneIDProperty(attributeRecord, this, discoveryManager, commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(property);
            } else {
                triggerAttributeUpdate(ZoneIDProperty.NAME);
            }
        } else {
            createGenericAttributeProperty(attributeRecord);
        }
    }

    /**
     * Battery percentage is the only power configuration attribute with its own property. The
     * other attributes become generic properties.
     */
    private void handlePowerConfigAttributeRecord(AttributeRecord attributeRecord) {
        final DiscoveryBuilder discoveryManager = this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager;
        final ZigbeeCommandBuilder commandBuilder = this.remoteParent.connectedParent.commandBuilder;
        if (attributeRecord.attributeId.equals(BatteryPercentageProperty.ATTRIBUTE_ID)) {
            if (!hasProperty(BatteryPercentageProperty.NAME)) {
                final BatteryPercentageProperty property = new BatteryPercentageProperty(attributeRecord, this, discoveryManager, commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(property);
            } else {
                triggerAttributeUpdate(BatteryPercentageProperty.NAME);
            }
        } else {
            createGenericAttributeProperty(attributeRecord);
        }
    }

    /**
     * Occupancy and sensor type are matched by attribute ID. Any other occupancy sensing attribute
     * takes the generic path.
     */
    private void handleOccupancyAttributeRecord(AttributeRecord attributeRecord) {
        final DiscoveryBuilder discoveryManager = this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager;
        final ZigbeeCommandBuilder commandBuilder = this.remoteParent.connectedParent.commandBuilder;
        if (attributeRecord.attributeId.equals(OccupancyProperty.ATTRIBUTE_ID)) {
            if (!hasProperty(OccupancyProperty.NAME)) {
                final OccupancyProperty property = new OccupancyProperty(attributeRecord, this, discoveryManager, commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(property);
            } else {
                triggerAttributeUpdate(OccupancyProperty.NAME);
            }
        } else if (attributeRecord.attributeId.equals(OccupancySensorTypeProperty.ATTRIBUTE_ID)) {
            if (!hasProperty(OccupancySensorTypeProperty.NAME)) {
                final OccupancySensorTypeProperty property = new OccupancySensorTypeProperty(attributeRecord, this, discoveryManager, commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(property);
            } else {
                triggerAttributeUpdate(OccupancySensorTypeProperty.NAME);
            }
        } else {
            createGenericAttributeProperty(attributeRecord);
        }
    }

    /**
     * The first three branches test the record through each property's static match with its
     * ATTRIBUTE_ID. The remaining branches compare attribute IDs directly with the Thermostat
     * constants. The first branch that matches wins, and an unmatched record falls through to the
     * generic path.
     */
    private void handleThermostatAttributeRecord(AttributeRecord newRecord) {
        if (LocalTemperatureProperty.match(LocalTemperatureProperty.ATTRIBUTE_ID, newRecord)) {
            if (!hasProperty(LocalTemperatureProperty.NAME)) {
                final LocalTemperatureProperty localTemperatureProperty = new LocalTemperatureProperty(newRecord, this, this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager, this.remoteParent.connectedParent.commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(localTemperatureProperty);
            } else {
                triggerAttributeUpdate(LocalTemperatureProperty.NAME);
            }
        } else if (OccupiedCoolingSetpointProperty.match(OccupiedCoolingSetpointProperty.ATTRIBUTE_ID, newRecord)) {
            if (!hasProperty(OccupiedCoolingSetpointProperty.NAME)) {
                final OccupiedCoolingSetpointProperty occupiedCoolingSetpointProperty = new OccupiedCoolingSetpointProperty(newRecord, this, this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager, this.remoteParent.connectedParent.commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(occupiedCoolingSetpointProperty);
            } else {
                triggerAttributeUpdate(OccupiedCoolingSetpointProperty.NAME);
            }
        } else if (OccupiedHeatingSetpointProperty.match(OccupiedHeatingSetpointProperty.ATTRIBUTE_ID, newRecord)) {
            if (!hasProperty(OccupiedHeatingSetpointProperty.NAME)) {
                final OccupiedHeatingSetpointProperty occupiedHeatingSetpointProperty = new OccupiedHeatingSetpointProperty(newRecord, this, this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager, this.remoteParent.connectedParent.commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(occupiedHeatingSetpointProperty);
            } else {
                triggerAttributeUpdate(OccupiedHeatingSetpointProperty.NAME);
            }
        } else if (newRecord.attributeId.equals(Thermostat.Attribute.THERMOSTAT_RUNNING_MODE.getAttributeID())) {
            if (!hasProperty(RunningModeProperty.NAME)) {
                // RunningModeProperty is built without the command builder, unlike the other
                // thermostat properties here.
                final RunningModeProperty runningModeProperty = new RunningModeProperty(newRecord, this, this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager, zigBeeInformationService, this::updateProperty);
                addProperty(runningModeProperty);
            } else {
                triggerAttributeUpdate(RunningModeProperty.NAME);
            }
        } else if (newRecord.attributeId.equals(Thermostat.Attribute.SYSTEM_MODE.getAttributeID())) {
            if (!hasProperty(SystemModeProperty.NAME)) {
                final SystemModeProperty systemModeProperty = new SystemModeProperty(newRecord, this, this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager, this.remoteParent.connectedParent.commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(systemModeProperty);
            } else {
                triggerAttributeUpdate(SystemModeProperty.NAME);
            }
        } else if (newRecord.attributeId.equals(Thermostat.Attribute.UNOCCUPIED_COOLING_SETPOINT.getAttributeID())) {
            if (!hasProperty(UnoccupiedCoolingSetpointProperty.NAME)) {
                final UnoccupiedCoolingSetpointProperty unoccupiedCoolingSetpointProperty = new UnoccupiedCoolingSetpointProperty(newRecord, this, this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager, this.remoteParent.connectedParent.commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(unoccupiedCoolingSetpointProperty);
            } else {
                triggerAttributeUpdate(UnoccupiedCoolingSetpointProperty.NAME);
            }
        } else if (newRecord.attributeId.equals(Thermostat.Attribute.UNOCCUPIED_HEATING_SETPOINT.getAttributeID())) {
            if (!hasProperty(UnoccupiedHeatingSetpointProperty.NAME)) {
                final UnoccupiedHeatingSetpointProperty unoccupiedHeatingSetpointProperty = new UnoccupiedHeatingSetpointProperty(newRecord, this, this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager, this.remoteParent.connectedParent.commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(unoccupiedHeatingSetpointProperty);
            } else {
                triggerAttributeUpdate(UnoccupiedHeatingSetpointProperty.NAME);
            }
        } else {
            createGenericAttributeProperty(newRecord);
        }
    }

    /**
     * A construction failure with IllegalArgumentException is logged and leaves no property
     * behind. hasProperty stays false, so the next ON_OFF record tries construction again. On
     * success the property is added first and then registered as a command handler for onCommand.
     */
    private void addOnOffProperty(AttributeRecord record) {

        if (!hasProperty(OnOffProperty.NAME)) {
            try {
                // The first local endpoint is read at this moment and may be null.
                final OnOffProperty onOffProperty = new OnOffProperty(record, this, getLocalEndpoint(), this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager, this.remoteParent.connectedParent.commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(onOffProperty);
                addPropertyCommandListener(onOffProperty);
            } catch (IllegalArgumentException ex) {
                LOG.error("Error While Adding '{}'", OnOffProperty.NAME, ex);
            }
        } else {
            triggerAttributeUpdate(OnOffProperty.NAME);
        }
    }

    /**
     * Follows the same create-or-refresh and retry-on-failure pattern as addOnOffProperty. The
     * level property is not registered as a command handler.
     */
    private void addLevelControlProperty(AttributeRecord record) {

        if (!hasProperty(LevelControlProperty.NAME)) {
            try {
                final LevelControlProperty property = new LevelControlProperty(record, this, getLocalEndpoint(), this.remoteParent.connectedParent.localDevice.remoteDiscoveryManager, this.remoteParent.connectedParent.commandBuilder, zigBeeInformationService, this::updateProperty);
                addProperty(property);
            } catch (IllegalArgumentException ex) {
                LOG.error("Error While Adding '{}'", LevelControlProperty.NAME, ex);
            }
        } else {
            triggerAttributeUpdate(LevelControlProperty.NAME);
        }
    }

    /**
     * Callers invoke this only after hasProperty reports the name. Only AttributeProperty
     * instances are refreshed, and any other property type found under the name is left untouched.
     */
    private void triggerAttributeUpdate(String propertyName) {
        getProperty(propertyName).ifPresent(property -> {
            if (property instanceof AttributeProperty) {
                AttributeProperty attributeProperty = (AttributeProperty) property;
                attributeProperty.onAttributeUpdate();
            }
        });
    }

    /**
     * Acts only on commands whose node ID and endpoint match this model. Matching commands go
     * first to every property command handler and then, serialised as JSON, to every protocol
     * event handler. The node ID comes from an Optional read with get, so a node descriptor
     * without a NodeId throws NoSuchElementException here.
     */
    @Override
    public void onCommand(CommandRecord record) {
        if (record.nodeId.equals(mSimpleDescriptor.nodeDescriptor.getID(NodeId.class).get()) &&
                record.endpointId.equals(mSimpleDescriptor.endpointId)) {
            for (PropertyCommandHandler p : propertyCommandHandlers) {
                p.handlePropertyCommand(record);
            }
            for (Consumer<String> h : protocolEventHandlers) {
                h.accept(gson.toJson(record));
            }
        }
    }

}
