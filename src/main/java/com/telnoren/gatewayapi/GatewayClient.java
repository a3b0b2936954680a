package com.telnoren.gatewayapi;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnoren.dialogues.DialogueExecutorService;
import com.telnoren.dialogues.DialogueManager;
import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.gatewayapi.entity.UpgradeStatus;
import com.telnoren.gatewayapi.entity.ZigbeeDevice;
import com.telnoren.gatewayapi.event.ResultConsumer;
import com.telnoren.gatewayapi.event.UpgradeProgress;
import com.telnoren.gatewayapi.event.device.DeviceEventHandler;
import com.telnoren.gatewayapi.event.group.GroupEventHandler;
import com.telnoren.gatewayapi.exception.GatewayConnectionException;
import com.telnoren.gatewayapi.exception.InvalidInputException;
import com.telnoren.rapidconnectconnections.serial.ComPortManager;
import com.telnoren.rapidconnectconnections.serial.RhaSerial;
import com.telnoren.rapidconnectdevice.zigbee.NetworkSecurityPolicyInfo;
import com.telnoren.rotarrandevicemodel.ConnectedParent;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.jsonsupport.JSONUtils;
import com.telnoren.rotarrandevicemodel.zigbee.ZigBeePropertyOverrideStore;
import com.telnoren.serial.rha.utility.RHARestoreDefaults;
import com.telnoren.serial.types.ExtendedPanId;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.PanId;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt8;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.zigbee.ZigBeeInformationServiceProvider;

/**
 * The Gateway Client provides an interface through which an RA gateway device
 * can be configured and controlled.
 */
public class GatewayClient {

    private static final String API_VERSION;

    //region Resource Variables
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Stored as given, without a copy. The single-connection constructors pass a fixed-size list
     * from Arrays.asList.
     */
    private final Collection<ConnectionInfo>            connectionInfoList;
    private final Map<ConnectionInfo, ConnectedParent>  connectionToConnectedParentMap;

    private final InternalDeviceManager                 internalDeviceManager;
    private final InternalNetworkManager                internalNetworkManager;
    private final InternalSerialUploadManager           internalSerialUploadManager;
    private final GroupManager                          internalGroupManager;

    private final ExecutorService                       clientEventExecutor;
    private final DialogueManager                       dialogueManager;
    private final ComPortManager                        comPortManager;
    private final InternalOtaHandler                    internalOtaHandler;
    private final ZigBeePassthroughManager              zigBeePassthroughManager;
    private final ConnectedParentPassthroughManager     passthroughManager;

    private final ReentrantLock                         shutdownLock   = new ReentrantLock();
    private boolean                                     isShutdown     = false;

    /**
     * Thread count for the dialogue executor created by the public constructor. The protected
     * constructor takes an already built DialogueManager.
     */
    protected final static int                          DIALOGUE_POOL_SIZE             = 3;
    //endregion

    static {
        // These singletons are created once, when the class loads, before any client instance
        // exists.
        ZigBeeInformationServiceProvider.getInstance();
        ZigBeePropertyOverrideStore.getInstance();
        // The version is read a single time per class load. Every later getApiVersion() call
        // returns this cached value.
        API_VERSION = loadApiVersion();
    }

    //region Constructors
    /**
     * Create a new instance of the GatewayClient class using the provided ConnectionInfo.
     * @param connectionInfo The information for establishing a connection to the associated local device
     * @throws GatewayConnectionException if an error occurs during setup or configuration
     */
    public GatewayClient(ConnectionInfo connectionInfo) throws GatewayConnectionException {
        this(Arrays.asList(connectionInfo), null, null);
    }

    /**
     * Create a new instance of the GatewayClient class using the provided ConnectionInfo.
     * The provided DeviceEventHandler will begin receiving all the associated device events.
     * @param connectionInfo The information for establishing a connection to the associated local device
     * @param handler this object will receive all the events from the provided connection info
     * @throws GatewayConnectionException if an error occurs during setup or configuration
     */
    public GatewayClient(ConnectionInfo connectionInfo, DeviceEventHandler handler) throws GatewayConnectionException {
        this(Arrays.asList(connectionInfo), handler, null);
    }

    /**
     * Create a new instance of the GatewayClient class using the provided ConnectionInfo.
     * The provided DeviceEventHandler will begin receiving all the associated device events.
     * The configFilePath must point to a valid device configuration file.  If set to NULL, no
     * configuration file will be loaded upon startup.
     *
     * @param connectionInfo The information for establishing a connection to the associated local device
     * @param handler this object will receive all the events from the provided connection info
     * @param configFilePath The full path of the local device configuration file
     * @throws GatewayConnectionException if an error occurs during setup or configuration
     */
    public GatewayClient(ConnectionInfo connectionInfo, DeviceEventHandler handler, String configFilePath) throws GatewayConnectionException {
        this(Arrays.asList(connectionInfo), handler, configFilePath);
    }

    /**
     * Create a new instance of the GatewayClient class using the provided ConnectionInfos.
     * The provided DeviceEventHandler will begin receiving all the associated device events.
     * @param connectionInfoList The information for establishing a connection to the associated local device(s)
     * @param handler this object will receive all the events from the provided connection info
     * @throws GatewayConnectionException if an error occurs during setup or configuration
     */
    public GatewayClient(Collection<ConnectionInfo> connectionInfoList, DeviceEventHandler handler) throws GatewayConnectionException {
        this(connectionInfoList, handler, null);
    }

    /**
     * Create a new instance of the GatewayClient class using the provided ConnectionInfas.
     * The provided DeviceEventHandler will begin receiving all the associated device events.
     * The configFilePath must point to a valid device configuration file.  If set to NULL, no
     * configuration file will be loaded upon startup.
     *
     * @param connectionInfoList The information for establishing a connection to the associated local device(s)
     * @param handler this object will receive all the events from the provided connection info
     * @param configFilePath The full path of the local device configuration file
     * @throws GatewayConnectionException if an error occurs during setup or configuration
     */
    public GatewayClient(Collection<ConnectionInfo> connectionInfoList, DeviceEventHandler handler, String configFilePath) throws GatewayConnectionException {
        //Initialize gateway data
        this.connectionInfoList = connectionInfoList;
        // This one map is shared by reference with the OTA handler, the serial upload manager and
        // the lookup lambdas. They see entries only after connect() has filled it, and they see
        // later changes too.
        this.connectionToConnectedParentMap = new HashMap<>();

        //Initialize Thread Executors
        this.clientEventExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat("GAPI-Client-%d").build());

        //Initialize com port and dialogue managers
        this.comPortManager = new ComPortManager("GAPI-ComPort-Manager");
        this.dialogueManager = new DialogueManager(this.getClass().getSimpleName(), new DialogueExecutorService("GAPI", DIALOGUE_POOL_SIZE));

        //Initialize internal reference handlers
        this.internalOtaHandler = new InternalOtaHandler(createDeviceMapper(), this.getConnectionInfo(), this.connectionToConnectedParentMap, this.clientEventExecutor);
        // The handler argument may be null, because the shorter constructors pass null; it is
        // then left out. Both receive device events from the device manager.
        Collection<DeviceEventHandler> deviceEventHandlers = new ArrayList<>(2);
        if (handler != null) {
            deviceEventHandlers.add(handler);
        }
        deviceEventHandlers.add(internalOtaHandler);
        this.internalDeviceManager = new InternalDeviceManager(comPortManager, dialogueManager, clientEventExecutor, configFilePath, deviceEventHandlers);
        this.internalNetworkManager = new InternalNetworkManager(dialogueManager);
        this.internalSerialUploadManager = new InternalSerialUploadManager(dialogueManager, comPortManager, connectionToConnectedParentMap, clientEventExecutor);
        {

            Supplier<Collection<ZigbeeDevice>> gatewayDeviceSupplier = this.createDeviceSupplier(true);
            Supplier<Collection<ZigbeeDevice>> connectedDeviceSupplier = this.createDeviceSupplier(false);
            InternalGroupManager internalGroupManager = new InternalGroupManager(gatewayDeviceSupplier, connectedDeviceSupplier, clientEventExecutor);
            this.internalGroupManager = internalGroupManager;
            // The group manager is also a device event listener, so it sees device changes as well
            // as querying the suppliers.
            this.internalDeviceManager.addDeviceEventListener(internalGroupManager);
        }

        {
            // The lookup runs each time the function is called, not when it is created. Until
            // connect() has run it yields Optional.empty() for every connection.
            final Function<ConnectionInfo, Optional<ConnectedParent>> getConnectedParent = (info) -> Optional.ofNullable(this.connectionToConnectedParentMap.get(info));
            final Function<ConnectedParent, ZigBeePassthroughDevice> createPassThroughDevice = ConnectedParentPassthroughDevice::new;
            this.passthroughManager = new ConnectedParentPassthroughManager(getConnectedParent, createPassThroughDevice);

            final Function<ConnectionInfo, Optional<ZigBeePassthroughDevice>> getGatewayDeviceModel = passthroughManager::getPassthroughDevice;
            this.zigBeePassthroughManager = new ZigBeePassthroughManager(this.clientEventExecutor, connectionInfoList, getGatewayDeviceModel);
        }

        // If connect fails, everything created so far is shut down before the wrapped exception is
        // rethrown. This keeps the executor and the managers from outliving a client that never
        // finished construction.
        try {
            // The public constructors connect without restoring defaults. The protected
            // constructor passes true instead.
            this.connect(false);
        } catch (GatewayConnectionException e) {
            LOG.debug(e.getMessage());
            LOG.trace("", e);
            shutdown();
            throw new GatewayConnectionException(e);
        }

        // This must come after connect(), because createEZModeNetwork looks up the ConnectedParent
        // in the map. Network formation runs asynchronously, so construction returns before any
        // network is up.
        createNetworks();

        LOG.debug("gateway-api version: {}", API_VERSION);
    }

    /**
     * Create a new instance of the GatewayClient class using all the provided manager objects.
     * @param clientExecutor Executor for handling client events
     * @throws GatewayConnectionException if an error occurs during setup or configuration
     */
    protected GatewayClient(ComPortManager comPortManager, ExecutorService clientExecutor, DialogueManager dialogueManager, InternalDeviceManager internalDeviceManager, InternalNetworkManager internalNetworkManager, Collection<ConnectionInfo> connectionInfoList, DeviceEventHandler handler) throws GatewayConnectionException {
        this.connectionInfoList = connectionInfoList;
        this.connectionToConnectedParentMap = new HashMap<>();
        this.clientEventExecutor = clientExecutor;
        this.comPortManager = comPortManager;
        this.dialogueManager = dialogueManager;
        this.internalDeviceManager = internalDeviceManager;
        this.internalNetworkManager = internalNetworkManager;
        this.internalSerialUploadManager = new InternalSerialUploadManager(dialogueManager, comPortManager, connectionToConnectedParentMap, clientEventExecutor);
        this.internalOtaHandler = new InternalOtaHandler(createDeviceMapper(), this.getConnectionInfo(), this.connectionToConnectedParentMap, this.clientEventExecutor);
        if (handler != null) {
            this.internalDeviceManager.addDeviceEventListener(handler);
        }
        this.internalDeviceManager.addDeviceEventListener(internalOtaHandler);

        {
            Supplier<Collection<ZigbeeDevice>> gatewayDeviceSupplier = this.createDeviceSupplier(true);
            Supplier<Collection<ZigbeeDevice>> connectedDeviceSupplier = this.createDeviceSupplier(false);
            InternalGroupManager internalGroupManager = new InternalGroupManager(gatewayDeviceSupplier, connectedDeviceSupplier, clientEventExecutor);
            this.internalGroupManager = internalGroupManager;
            this.internalDeviceManager.addDeviceEventListener(internalGroupManager);
        }
        {
            // The ZigBee passthrough manager looks up devices through the ConnectedParent-based
            // passthroughManager, as in the public constructor.
            final Function<ConnectionInfo, Optional<ConnectedParent>> getConnectedParent = (info) -> Optional.ofNullable(this.connectionToConnectedParentMap.get(info));
            final Function<ConnectedParent, ZigBeePassthroughDevice> createPassThroughDevice = ConnectedParentPassthroughDevice::new;
            this.passthroughManager = new ConnectedParentPassthroughManager(getConnectedParent, createPassThroughDevice);

            Function<ConnectionInfo, Optional<ZigBeePassthroughDevice>> getGatewayDeviceModel = passthroughManager::getPassthroughDevice;
            this.zigBeePassthroughManager = new ZigBeePassthroughManager(this.clientEventExecutor, connectionInfoList, getGatewayDeviceModel);
        }

        // Unlike the public constructor, a connect failure here propagates without calling
        // shutdown().
        this.connect(true);

        createNetworks();

        LOG.debug("gateway-api version: {}", API_VERSION);
    }

    private Supplier<Collection<ZigbeeDevice>> createDeviceSupplier(boolean gatewayDevice) {
        // true selects the gateway devices, false selects every other device.
        final Supplier<Collection<Device>> sourceDevicesSupplier = gatewayDevice ? this::getGatewayDevices : this::getDevices;
        // The supplier queries the device manager on every get(), so the group manager always sees
        // the current device set rather than a snapshot.
        return () -> sourceDevicesSupplier
                .get()
                .stream()
                .filter((device) -> device instanceof ZigbeeDevice)
                .map((device) -> (ZigbeeDevice)device)
                .collect(Collectors.toList())
                ;
    }

    /**
     * Connects every ZIGBEE_UART entry and stores its ConnectedParent under its ConnectionInfo.
     * DEBUG_TEST entries are skipped, and any other type throws. Entries already connected stay in
     * the map when a later entry throws.
     */
    private void connect(boolean restoreDefaults) throws GatewayConnectionException {
        for(ConnectionInfo c : getConnectionInfo()) {
            // DEBUG_TEST connections are never connected, so they get no map entry and every
            // per-connection lookup returns null for them.
            if(c.getType() == ConnectionInfo.ConnectionType.DEBUG_TEST) {
                continue;
            }
            if( ConnectionInfo.ConnectionType.ZIGBEE_UART == c.getType()) {
                ConnectedParent cParent = this.internalDeviceManager.connect(c.getValue(), restoreDefaults);
                if(cParent != null) {
                    //Activate Serial ACK
                    if(cParent.localDevice.connection instanceof RhaSerial) {
                        RhaSerial serial = (RhaSerial)cParent.localDevice.connection;
                        serial.setSerialAck(true);
                    }
                    // HashMap.put replaces an existing value, so on a duplicate ConnectionInfo the
                    // newer ConnectedParent wins and the older one is only logged. Duplicates are
                    // detected through ConnectionInfo's equals/hashCode.
                    ConnectedParent prev = this.connectionToConnectedParentMap.put(c, cParent);
                    if(prev != null) {
                        LOG.error("Duplicate connection found: {}", c.toString());
                    }
                } else {
                    throw new GatewayConnectionException("Could not connect or configure module at: " + c.getType().toString());
                }
            } else {
                throw new GatewayConnectionException("Unsupported connection type: " + c.getType().toString());
            }
        }
    }

    private void createNetworks() {
        for(ConnectionInfo c : getConnectionInfo()) {
            //Do not auto create networks for debug tests...
            if(c.getType() == ConnectionInfo.ConnectionType.DEBUG_TEST) {
                continue;
            }
            // The result is only logged. If the future completes exceptionally, thenAccept does
            // not run and nothing is logged here.
            this.createEZModeNetwork(c).thenAccept(formNetworkStatus -> {
                if(formNetworkStatus.status == NetworkStatus.NETWORK_UP) {
                    LOG.info("Network formed on {}", c.getValue());
                } else {
                    LOG.error("Could not form network on {}, status was {}", c.getValue(), formNetworkStatus);
                }
            });
        }
    }

    /**
     * Shutdowns this GatewayClient instance cleaning up all the associated resources.
     *
     * @return true if a shutdown was performed with ALL related executons services terminating successfully; otherwise false
     */
    public boolean shutdown() {
        // Every component is shut down even when an earlier one fails, and success is the AND of
        // all results. Only when all succeed does isShutdown become true; after a partial failure
        // it stays false and shutdown() can be called again. The client executor goes first so no
        // further client events are dispatched while the managers stop.
        this.shutdownLock.lock();
        try {
            LOG.info("Performing Gateway Client Shutdown Operations...");

            boolean success = true;
            boolean result = shutDownAndAwaitTermination(this.clientEventExecutor);
            LOG.debug("Shutdown {} success: {}.", this.clientEventExecutor.getClass().getSimpleName(), result);
            success &= result;

            result = this.internalDeviceManager.shutdown();
            LOG.debug("Shutdown {} success: {}.", this.internalDeviceManager.getClass().getSimpleName(), result);
            success &= result;

            result = this.dialogueManager.shutdown();
            LOG.debug("Shutdown {} success: {}.", this.dialogueManager.getClass().getSimpleName(), result);
            success &= result;

            result = this.comPortManager.shutdown();
            LOG.debug("Shutdown {} success: {}.", this.comPortManager.getClass().getSimpleName(), result);
            success &= result;

            this.isShutdown = success;
        } finally {
            this.shutdownLock.unlock();
        }
        return isShutdown;
    }

    public boolean isShutdown() {
        // isShutdown is only read and written while holding shutdownLock, which also makes writes
        // from shutdown() visible to other threads.
        this.shutdownLock.lock();
        boolean result = this.isShutdown;
        this.shutdownLock.unlock();
        return result;
    }

    /**
     * Orderly shutdown first, then a forced one. This can block for up to 120 seconds (60 + 60).
     * If the waiting thread is interrupted, the result is false and the interrupt flag is
     * restored.
     */
    private boolean shutDownAndAwaitTermination(ExecutorService pool) {
        boolean success = false;
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            success = pool.awaitTermination(60, TimeUnit.SECONDS);
            if (!success) {
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                success = pool.awaitTermination(60, TimeUnit.SECONDS);
                if (!success) {
                    LOG.warn("Executor Pool Did Not Terminate");
                }
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
        return success;
    }
    //endregion

    //region Listener Methods
    /**
     * Add a {@link DeviceEventHandler} instance to the list of objects that will receive any
     * events associated with the underlying RA gateway connection device(s).
     * @param handler a {@link DeviceEventHandler} instance
     * @return true if the {@link DeviceEventHandler} was added to the list
     */
    public boolean addDeviceEventHandler(DeviceEventHandler handler) {
        // A null handler is refused here without reaching the device manager. The remove methods
        // pass their argument through unchecked.
        if(handler != null)
            return this.internalDeviceManager.addDeviceEventListener(handler);
        else
            return false;
    }

    /**
     * Remove a {@link DeviceEventHandler} instance from the list of objects that will receive any
     * events associated with the underlying RA gateway connection device.
     * @param handler a {@link DeviceEventHandler} instance
     * @return true if the {@link DeviceEventHandler} was successfully removed from the list;
     * otherwise false
     */
    public boolean removeDeviceEventHandler(DeviceEventHandler handler) {
        return this.internalDeviceManager.removeDeviceEventListener(handler);
    }

    /**
     * Remove all {@link DeviceEventHandler} instances from the list of objects that will receive
     * events associated with the underlying RA gateway connection device.
     * @return true if {@link DeviceEventHandler} instances were removed from the list;
     * otherwise false
     */
    public boolean removeAllDeviceEventHandlers() {
        return this.internalDeviceManager.removeDeviceEventListeners();
    }
    //endregion

    //region Getters & Setters
    /**
     * Returns the ConnectionInfo associated with this GatewayClient instance.
     * @return ConnectionInfo associated with this GatewayClient instance
     */
    public Collection<ConnectionInfo> getConnectionInfo() {
        return this.connectionInfoList;
    }
    //endregion

    //region Device Accessor Methods
    public Collection<Device> getDevices(Predicate<Device> filter) {
        // The filter is applied to every device the device manager knows about, gateway devices
        // included. Only the no-argument getDevices and getGatewayDevices split the two groups.
        return this.internalDeviceManager.getDevices()
                .stream()
                .filter(filter)
                .collect(Collectors.toList());
    }

    /**
     * Returns all the devices that are not gateway devices. Returns an empty list if no devices are found.
     * @return Collection of devices
     */
    public Collection<Device> getDevices() {
        return this.getDevices(createDeviceFilter(false));
    }

    public Collection<Device> getGatewayDevices() {
        return this.getDevices(createDeviceFilter(true));
    }

    public InternalOtaHandler getInternalOtaHandler() {
        return this.internalOtaHandler;
    }

    /**
     * A device counts as a gateway device when its ID exactly equals (case-sensitive) the primary
     * device model ID of any connected parent. Before connect() fills the map, every device counts
     * as non-gateway.
     */
    private Predicate<Device> createDeviceFilter(boolean forGatewayDevices) {
        return (device) -> {
            for(Iterator<Map.Entry<ConnectionInfo, ConnectedParent>> iter = this.connectionToConnectedParentMap.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry<ConnectionInfo, ConnectedParent> entry = iter.next();
                ConnectedParent connectedParent = entry.getValue();
                Optional<DeviceModel> primaryDeviceModel = connectedParent.getPrimaryDeviceModel();
                if (primaryDeviceModel.isPresent() && primaryDeviceModel.get().getID().equals(device.getID()))
                    return forGatewayDevices;
            }

            return !forGatewayDevices;
        };
    }

    /**
     * The lookup is case-insensitive and covers gateway devices as well. Returns null both when no
     * device matches and when several IDs differ only in case.
     */
    public Device getDevice(String id) {
        Collection<Device> c = getDevices((d) -> d.getID().equalsIgnoreCase(id));
        if(c.isEmpty()) {
            LOG.error("error: device with id {} not found", id);
            return null;
        } else if(c.size() > 1) {
            LOG.error("error: more than one device with id {} found", id);
            return null;
        } else return c.iterator().next();
    }
    //endregion

    //region Upgrade Firmware Methods
    public CompletableFuture<UpgradeStatus> upgradeFirmware(ConnectionInfo connectionInfo, File upgradeFile, ResultConsumer<UpgradeProgress> callback) {
        checkArguments(connectionInfo, upgradeFile, callback);
        return this.internalSerialUploadManager.uploadFirmware(connectionInfo, upgradeFile, callback);
    }

    public boolean abortUpgrade(ConnectionInfo connectionInfo) {
        return this.internalSerialUploadManager.abortUpgrade(connectionInfo);
    }

    CompletableFuture<Boolean> isSerialAckEnabled(ConnectionInfo connectionInfo) {
        return this.internalSerialUploadManager.isSerialAckEnabled(connectionInfo);
    }

    /**
     * The connection must be one that connect() stored. For any other ConnectionInfo, cParent is
     * null and dereferencing it throws.
     */
    void restoreDefaults(ConnectionInfo connectionInfo) {
        ConnectedParent cParent = this.connectionToConnectedParentMap.get(connectionInfo);
        cParent.localDevice.connection.sendMessage(new RHARestoreDefaults());
    }

    /**
     * Only null and directory inputs are rejected. A path that does not exist passes these checks.
     */
    private void checkArguments(ConnectionInfo connectionInfo, File upgradeFile, ResultConsumer<UpgradeProgress> callback) {
        if (connectionInfo == null)
            throw new IllegalArgumentException("Connection Information Cannot Be Null");
        if (upgradeFile == null)
            throw new IllegalArgumentException("Invalid Argument. Upgrade File Cannot Be Null");
        if (upgradeFile.isDirectory())
            throw new IllegalArgumentException("Invalid Argument. Upgrade File Cannot Be A Directory");
        if (callback == null)
            throw new IllegalArgumentException("Please Provide A Callback");
    }
    //endregion

    //region Network Configuration
    /**
     * Get the current network information from the RA module.
     * @return current network information
     */
    public CompletableFuture<NetworkInformation> getNetworkInfo(ConnectionInfo c) {
        // For a connection not in the map (unknown, or DEBUG_TEST), cParent is null and is passed
        // to the network manager as is. The same holds for every network method below.
        ConnectedParent cParent = this.connectionToConnectedParentMap.get(c);
        return this.internalNetworkManager.getNetworkInfo(cParent);
    }

    /**
     * Form a network.
     * @return final network information
     */
    public CompletableFuture<NetworkInformation> createNetwork(ConnectionInfo c) {
        ConnectedParent cParent = this.connectionToConnectedParentMap.get(c);
        return this.internalNetworkManager.createNetwork(cParent);
    }

    /**
     * Form a network in EZ Mode.
     * @return final network information
     */
    public CompletableFuture<NetworkInformation> createEZModeNetwork(ConnectionInfo c) {
        ConnectedParent cParent = this.connectionToConnectedParentMap.get(c);
        return this.internalNetworkManager.createEZModeNetwork(cParent);
    }

    /**
     * Form a network with a channel number from the specified set.
     * @param channels the channels to choose from
     * @return final network information
     */
    public CompletableFuture<NetworkInformation> createNetwork(ConnectionInfo c, List<Integer> channels) {
        ConnectedParent cParent = this.connectionToConnectedParentMap.get(c);
        return this.internalNetworkManager.createNetwork(cParent, channels);
    }

    /**
     * Form a network with the specified network parameters. All parameters must be non-null.
     * @param channels the channels to choose from
     * @param panId 16-bit PAN ID
     * @param extendedPanId 64-bit Extended PAN ID
     * @return final network information
     */
    public CompletableFuture<NetworkInformation> createNetwork(ConnectionInfo c, List<Integer> channels, PanId panId, ExtendedPanId extendedPanId) {
        // The network parameters are checked before the lookup. The ConnectionInfo itself is not
        // checked.
        Objects.requireNonNull(channels, "channels must not be null");
        Objects.requireNonNull(panId, "PAN ID must not be null");
        Objects.requireNonNull(extendedPanId, "Extended PAN ID must not be null");

        ConnectedParent cParent = this.connectionToConnectedParentMap.get(c);
        return this.internalNetworkManager.createNetwork(cParent, channels, panId, extendedPanId);
    }

    /**
     * Leave the present network.
     * @return final network information
     */
    public CompletableFuture<NetworkInformation> dissolveNetwork(ConnectionInfo c) {
        ConnectedParent cParent = this.connectionToConnectedParentMap.get(c);
        return this.internalNetworkManager.dissolveNetwork(cParent);
    }

    /**
     * Scan for devices that are requesting to join the network.
     * @param duration seconds to scan for devices
     * @return final network information
     */
    public CompletableFuture<NetworkInformation> scanForDevices(ConnectionInfo c, int duration) {
        ConnectedParent cParent = this.connectionToConnectedParentMap.get(c);
        return this.internalNetworkManager.scanForDevices(cParent, duration);
    }

    /**
     * Steer the network so devices can join.
     * @return final network information
     */
    public CompletableFuture<NetworkInformation> steerNetwork(ConnectionInfo c) {
        ConnectedParent cParent = this.connectionToConnectedParentMap.get(c);
        return this.internalNetworkManager.steerNetwork(cParent);
    }

    /**
     * Clear all installation codes from the local trust center database.
     * @return request status
     */
    public CompletableFuture<StatusEnum> clearInstallCodes(ConnectionInfo c) {
        ConnectedParent cParent = this.connectionToConnectedParentMap.get(c);
        return this.internalNetworkManager.clearInstallCodes(cParent);
    }

    /**
     * Add an installation code to the local trust center database.
     * @param installCode card key and CRC
     * @param eui64 node address
     * @return request status
     */
    public CompletableFuture<StatusEnum> addInstallCode(ConnectionInfo c, String installCode, String eui64) {
        ConnectedParent cParent = this.connectionToConnectedParentMap.get(c);
        return this.internalNetworkManager.addInstallCode(cParent, installCode, eui64);
    }

    /**
     * Read and report the network security policy.
     * @return network security policy
     */
    public CompletableFuture<NetworkSecurityPolicyInfo> readNetworkSecurityPolicy(ConnectionInfo c) {
        ConnectedParent cParent = this.connectionToConnectedParentMap.get(c);
        return this.internalNetworkManager.readNetworkSecurityPolicy(cParent);
    }

    /**
     * Write and report the network security policy.
     * @param joinByInstallCode join by install code policy flag
     * @param keyExchange key exchange policy flag
     * @return network security policy
     */
    public CompletableFuture<NetworkSecurityPolicyInfo> writeNetworkSecurityPolicy(ConnectionInfo c, com.telnoren.serial.types.Boolean joinByInstallCode, com.telnoren.serial.types.Boolean keyExchange) {
        ConnectedParent cParent = this.connectionToConnectedParentMap.get(c);
        return this.internalNetworkManager.writeNetworkSecurityPolicy(cParent, joinByInstallCode, keyExchange);
    }
    //endregion

    //region Version Information Functions
    protected static String loadApiVersion() {
        final String v;
        try (InputStream resourceAsStream = GatewayClient.class.getResourceAsStream("/version.properties")) {
            final Properties p = new Properties();
            p.load(resourceAsStream);
            v = p.getProperty("version");
            if (v == null || v.isEmpty()) {
                return "n/a";
            }
        } catch (final IOException | IllegalArgumentException | NullPointerException e) {
            return "n/a";
        }
        return v;
    }

    public static String getApiVersion() {
        return API_VERSION;
    }
    //endregion

    //region Protocol Message Functions
    public CompletableFuture<String> sendProtocolMessage(ConnectionInfo connection, String json) throws InvalidInputException {
        // Failure never throws here. It is reported through a future completed exceptionally, both
        // when the connection is unknown and when the gateway device cannot be resolved.
        ConnectedParent cParent = this.connectionToConnectedParentMap.get(connection);
        if(cParent != null && cParent.getPrimaryDeviceModel().isPresent()) {
            String gatewayId = cParent.getPrimaryDeviceModel().get().getID();
            // getDevice also searches gateway devices, which is what lets the primary device
            // model's ID be found.
            Device gatewayDevice = getDevice(gatewayId);
            if(gatewayDevice != null) {
                return gatewayDevice.sendProtocolMessage(json);
            }
        }
        CompletableFuture<String> c = new CompletableFuture<>();
        c.completeExceptionally(new Throwable("Could not send protocol message on connection: " + connection.toString()));
        return c;
    }
    //endregion

    //region OTA Functions
    public boolean registerOtaFile(String otaFilePath, ConnectionInfo connectionInfo) {
        return this.internalOtaHandler.registerOtaFile(connectionInfo, otaFilePath);
    }

    public List<String> getRegisteredOtaFiles(ConnectionInfo connectionInfo) {
        return this.internalOtaHandler.getRegisteredOtaFiles(connectionInfo);
    }

    public boolean deregisterOtaFile(String otaFilePath, ConnectionInfo connectionInfo) {
        return this.internalOtaHandler.deregisterOtaFile(connectionInfo, otaFilePath);
    }

    /**
     * Registers the callback on every connection and returns true if at least one registration
     * succeeded. Failures are only logged, and an empty connection list yields false.
     */
    public boolean registerOtaProgressHandler(Consumer<UpgradeProgress> callback) throws NullPointerException {
        Objects.requireNonNull(callback, "callback must not be null");
        List<Boolean> result = new ArrayList<>();
        for(ConnectionInfo c : getConnectionInfo()) {
            boolean b = this.internalOtaHandler.registerProgressHandler(c, callback);
            if(!b) {
                LOG.error("Progress handler failed to register on connection info {}", c.getValue());
            }
            result.add(b);
        }
        if(result.contains(true)) {
            return true;
        } else return false;
    }

    /**
     * Maps a (nodeId, endpointId) pair to the ID of the first non-gateway device whose cached
     * "ProtocolProperty" JSON holds the same values, or "" when none matches. The property must
     * contain "nodeId" and "endpointId" strings. The JSON is parsed again for every device on each
     * call. The lambda runs lazily, so creating it in the constructor before connect() is fine.
     */
    protected BiFunction<NodeId, UInt8, String> createDeviceMapper() {
        return (nodeId, endpointId) -> {
            for(Device d : getDevices()) {
                Optional<Property> property = d.getCachedProperty("ProtocolProperty");
                if(property.isPresent()) {
                    Property p = property.get();
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(p.getValue()).getAsJsonObject();
                    NodeId n = JSONUtils.parseNodeID(jsonObject.get("nodeId").getAsString());
                    UInt8 e = JSONUtils.parseUInt8(jsonObject.get("endpointId").getAsString());
                    if(n.equals(nodeId) && e.equals(endpointId)) {
                        return d.getID();
                    }
                }
            }
            return "";
        };
    }

    /**
     * Returns true if the callback was removed from at least one connection. Per-connection
     * failures are only logged, and an empty connection list yields false.
     */
    public boolean deregisterOtaProgressHandler(Consumer<UpgradeProgress> callback) throws NullPointerException {
        Objects.requireNonNull(callback, "callback must not be null");
        List<Boolean> result = new ArrayList<>();
        for(ConnectionInfo c : getConnectionInfo()) {
            boolean b = this.internalOtaHandler.deregisterProgressHandler(c, callback);
            if(!b) {
                LOG.error("Progress handler failed to deregister on connection info {}", c.getValue());
            }
            result.add(b);
        }
        if(result.contains(true)) {
            return true;
        } else return false;
    }
    //endregion

    //region Group Management Functions
    public Optional<Group> createGroup(int groupID, String groupName) {
        return this.internalGroupManager.createGroup(groupID, groupName);
    }

    public CompletableFuture<Boolean> removeGroup(Group group) {
        return this.internalGroupManager.removeGroup(group);
    }

    public CompletableFuture<Collection<Group>> getAllGroups() {
        return this.internalGroupManager.getAllGroups();
    }

    public Optional<Group> getGroup(int id) {
        return this.internalGroupManager.getGroup(id);
    }

    public boolean registerGroupEventHandler(GroupEventHandler groupEventHandler) {
        return this.internalGroupManager.registerGroupEventHandler(groupEventHandler);
    }

    public boolean deregisterGroupEventHandler(GroupEventHandler groupEventHandler) {
        return this.internalGroupManager.deregisterGroupEventHandler(groupEventHandler);
    }

    public boolean deregisterAllGroupEventHandler() {
        return this.internalGroupManager.deregisterAllGroupEventHandler();
    }
    //endregion

    //region ZigBee Passthrough Functions

    /**
     * Sends a ZigBeeFrame through a ConnectionInfo
     * @param connectionInfo the {@link ConnectionInfo} that is going to send the frame
     * @param frame the {@link ZigBeeFrame} being sent
     * @return the byte result reported by the passthrough manager
     */
    public byte sendFrame(ConnectionInfo connectionInfo, ZigBeeFrame frame) {
        return this.zigBeePassthroughManager.sendZigBeeFrame(connectionInfo, frame);
    }

    public boolean registerSendZigBeeMessageListener(ConnectionInfo connectionInfo, Consumer<ZigBeeFrame> listener) {
        return this.zigBeePassthroughManager.registerSendZigBeeFrameListener(connectionInfo, listener);
    }

    public boolean deregisterSendZigBeeMessageListener(ConnectionInfo connectionInfo, Consumer<ZigBeeFrame> listener) {
        return this.zigBeePassthroughManager.deregisterSendZigBeeFrameListener(connectionInfo, listener);
    }

    public boolean registerReceivedZigBeeMessageListener(ConnectionInfo connectionInfo, Consumer<ZigBeeFrame> listener) {
        return this.zigBeePassthroughManager.registerReceivedZigBeeFrameListener(connectionInfo, listener);
    }

    public boolean deregisterReceivedZigBeeMessageListener(ConnectionInfo connectionInfo, Consumer<ZigBeeFrame> listener) {
        return this.zigBeePassthroughManager.deregisterReceivedZigBeeFrameListener(connectionInfo, listener);
    }

    //endregion
}
