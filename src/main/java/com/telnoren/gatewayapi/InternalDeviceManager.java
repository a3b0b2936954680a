/*
 * Connects to a serial radio, makes sure it is configured as a coordinator, and turns device-model
 * add and remove notifications into Device objects and DEVICE_ADDED or DEVICE_REMOVED events for
 * registered handlers. The device-model table reports each model change to
 * deviceModelSupplyListener. An ADD either emits DEVICE_ADDED at once or first runs a cluster-list
 * discovery dialogue and emits when it completes. Devices are created lazily by the inner factory
 * and cached per model. The factory map and the pendingDiscovery set are updated together while
 * holding the factory's monitor. The constructor registers the table listener, connect configures
 * and activates the hardware, and shutdown detaches the listener and drops all handlers.
 */
package com.telnoren.gatewayapi;

import com.telnoren.dialoguefactory.ConfigurationParseException;
import com.telnoren.dialoguefactory.ConfigurationRecord;
import com.telnoren.dialoguefactory.ReadConfigurationRecord;
import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DialogueManager;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.events.EventSupplierInfo;
import com.telnoren.dialogues.exceptions.EventSupplierException;
import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.DeviceConnectionType;
import com.telnoren.gatewayapi.entity.LightDevice;
import com.telnoren.gatewayapi.entity.ThermostatDevice;
import com.telnoren.gatewayapi.entity.ZigbeeDevice;
import com.telnoren.gatewayapi.event.device.DeviceEvent;
import com.telnoren.gatewayapi.event.device.DeviceEventHandler;
import com.telnoren.gatewayapi.event.device.DeviceEventStatus;
import com.telnoren.gatewayapi.exception.GatewayConnectionException;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import com.telnoren.rapidconnectconnections.serial.ComPortManager;
import com.telnoren.rapidconnectdevice.DiscoverClusterListRecord;
import com.telnoren.rapidconnectdevice.RapidConnectConfigurationBuilder;
import com.telnoren.rapidconnectdevice.configuration.ConfigurationUtil;
import com.telnoren.rapidconnectdevice.configuration.model.DeviceConfig;
import com.telnoren.rotarrandevicemodel.ConnectedParent;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceModelSupplyListener;
import com.telnoren.rotarrandevicemodel.DeviceModelTable;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.RapidConnectRemoteDeviceModel;
import com.telnoren.rotarrandevicemodel.RapidConnectSerialDeviceModel;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.serial.types.UInt8;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.codehaus.plexus.util.StringOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import belrarix.zigbee.ZigBee;

/**
 * Package-private and final. It uses the ComPortManager and DialogueManager it is given, and
 * builds its own DeviceModelTable, device factory and configuration builder.
 */
final class InternalDeviceManager {
    
    /**
     * Since the class is final, getClass() always names InternalDeviceManager here.
     */
    private final Logger LOG = LoggerFactory.getLogger(getClass());
    private final DeviceModelTable deviceModelTable;
    private final InternalDeviceFactory internalDeviceFactory;
    private final ComPortManager comPortManager;
    private final DialogueManager dialogueManager;
    private final RapidConnectConfigurationBuilder configurationManager;
    private final Executor clientExecutor;
    /**
     * A copy-on-write list lets triggerDeviceEventListeners iterate over a snapshot while handlers
     * are added or removed, without a ConcurrentModificationException.
     */
    private final Collection<DeviceEventHandler> listeners;
    /**
     * Stored once so that the same object is passed to addListener in setup and to removeListener
     * in shutdown; evaluating this::deviceModelSupplyListener again may yield a different object,
     * which removal would not match.
     */
    private final DeviceModelSupplyListener deviceModelSupplyListener;
    /**
     * Models whose discovery dialogue is still in flight. runDiscovery adds an entry. Whichever
     * comes first takes it out: the discovery completion, which then emits DEVICE_ADDED, or a
     * REMOVE, which makes the later completion emit nothing.
     */
    private final Set<DeviceModel> pendingDiscovery = ConcurrentHashMap.newKeySet();
    
    /**
     * Classpath resource applied as the coordinator configuration when no custom path was given.
     */
    private static final String COORDINATOR_FILE = "/device_configuration/coordinator.xml";
    /**
     * Empty when the constructor received null or an empty string; otherwise the path is tried on
     * the file system first and then as a classpath resource.
     */
    private final Optional<String> customerConfig;
    
    /**
     * A null listener is simply skipped. setup() runs last so the table listener is registered
     * only after every field has been assigned.
     */
    InternalDeviceManager(ComPortManager comPortManager, DialogueManager dialogueManager, Executor clientExecutorService, String configFilePath, DeviceEventHandler listener) {
        super();
        deviceModelTable = new DeviceModelTable(dialogueManager);
        internalDeviceFactory = new InternalDeviceFactory();
        this.comPortManager = comPortManager;
        this.dialogueManager = dialogueManager;
        this.configurationManager = new RapidConnectConfigurationBuilder();
        this.clientExecutor = clientExecutorService;
        listeners = new CopyOnWriteArrayList<>();
        this.deviceModelSupplyListener = this::deviceModelSupplyListener;
        if (listener != null) {
            addDeviceEventListener(listener);
        }
        if (configFilePath == null || configFilePath.isEmpty()) {
            customerConfig = Optional.empty();
        } else {
            customerConfig = Optional.of(configFilePath);
        }
        setup();
    }
    
    InternalDeviceManager(ComPortManager comPortManager, DialogueManager dialogueManager, Executor clientExecutorService, String configFilePath, Collection<DeviceEventHandler> listeners) {
        super();
        deviceModelTable = new DeviceModelTable(dialogueManager);
        internalDeviceFactory = new InternalDeviceFactory();
        this.comPortManager = comPortManager;
        this.dialogueManager = dialogueManager;
        this.configurationManager = new RapidConnectConfigurationBuilder();
        this.clientExecutor = clientExecutorService;
        this.listeners = new CopyOnWriteArrayList<>();
        this.deviceModelSupplyListener = this::deviceModelSupplyListener;
        listeners.forEach(this::addDeviceEventListener);
        if (configFilePath == null || configFilePath.isEmpty()) {
            customerConfig = Optional.empty();
        } else {
            customerConfig = Optional.of(configFilePath);
        }
        setup();
    }

    /**
     * Passes a null path, so configuration falls back to the bundled coordinator file.
     */
    InternalDeviceManager(ComPortManager comPortManager, DialogueManager dialogueManager, Executor clientExecutorService, DeviceEventHandler listener) {
        this(comPortManager, dialogueManager, clientExecutorService, null, listener);
    }
    
    /**
     * Registers the supply listener; from here on ADD and REMOVE notifications can reach this
     * instance.
     */
    private void setup() {
        deviceModelTable.addListener(deviceModelSupplyListener);
    }

    /**
     * Duplicates are detected with contains, which uses equals; a duplicate is not added and the
     * method returns false.
     */
    boolean addDeviceEventListener(DeviceEventHandler listener) {
        boolean added = false;
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            added = true;
        } else {
            LOG.warn("Attempted To Add A Duplicate DeviceEventHandler");
        }
        return added;
    }
    
    /**
     * Excluded models are ignored. A REMOVE emits DEVICE_REMOVED only if a Device had been created
     * for the model; a model removed before getDevice ever ran gives null and only a warning.
     */
    private void deviceModelSupplyListener(DeviceModel deviceModel, DeviceModelSupplyListener.DeviceModelSupplyEnum update) {
        if (shouldBeExcluded(deviceModel)) {
            return;
        }
        LOG.trace("DeviceModelSupply listener event {} - {}.", deviceModel.getID(), update);
        switch (update) {
            case ADD:
                triggerDiscovery(deviceModel);
                break;
            case REMOVE:
                Device device;
                // Clearing pending and the cached Device under the same monitor as the discovery
                // callback means the callback either runs first and emits an add that is then
                // followed by a remove, or runs after and finds nothing pending, so no Device is
                // recreated.
                synchronized (internalDeviceFactory) {
                    pendingDiscovery.remove(deviceModel);
                    device = internalDeviceFactory.removeDevice(deviceModel);
                }
                if (device != null) {
                    triggerDeviceEventListeners(new DeviceEvent(DeviceEventStatus.DEVICE_REMOVED, device));
                } else {
                    LOG.warn("Failed To Remove Device '{}' From Device Manager", deviceModel.getID());
                }
                break;
            default:
                LOG.error("Unknown DeviceEventStatus: {}", update);
                break;
        }
    }
    
    /**
     * Asks the model for its "Discover Cluster Function" with an empty parameter. If the model has
     * one, discovery runs asynchronously. Otherwise the Device is created and DEVICE_ADDED is sent
     * at once. An InvalidParameterException is logged and no event is sent.
     */
    private void triggerDiscovery(DeviceModel deviceModel) {
        if (shouldBeExcluded(deviceModel)) {
            return;
        }
        try {
            FunctionResult<DiscoverClusterListRecord> result = deviceModel.getFunction("Discover Cluster Function", "");
            if (result != null && result.dialogueRecord != null) {
                runDiscovery(deviceModel, result.dialogueRecord);
            } else {
                LOG.warn("Device does not contain discovery functions '{}'", deviceModel.getID());
                // getDevice both creates and caches, so this is where a device without discovery
                // first gets its Device object.
                internalDeviceFactory.getDevice(deviceModel).ifPresent(device -> {
                    triggerDeviceEventListeners(new DeviceEvent(DeviceEventStatus.DEVICE_ADDED, device));
                });
            }
        } catch (InvalidParameterException e) {
            LOG.error("Unable to perform simple descriptor discovery on device '{}'",deviceModel.getID(), e);
        }
    }
    
    /**
     * The model is marked pending before the dialogue is submitted, so a REMOVE that arrives while
     * the dialogue is in flight can still cancel the eventual add.
     */
    private void runDiscovery(DeviceModel deviceModel, DiscoverClusterListRecord record) {
        if (shouldBeExcluded(deviceModel)) {
            return;
        }
        pendingDiscovery.add(deviceModel);
        CompletableFuture<DiscoverClusterListRecord> clusterListFuture = dialogueManager.submit(record);
        clusterListFuture.whenComplete((result, error) -> {
            if (error != null) {
                LOG.error("DiscoverClusterList '{}' finished exceptionally for device '{}'", record.id, deviceModel.getID(), error);
            } else {
                // The status is read from the submitted record object, not from the completed
                // result.
                LOG.trace("Finished DiscoverClusterList '{}' with status '{}' for device '{}'", record.id, record.status.toString(), deviceModel.getID());
            }
            // DEVICE_ADDED is sent whether discovery succeeded or failed, unless the model was
            // removed meanwhile. It runs on whichever thread completes the future.
            Optional<Device> added;
            synchronized (internalDeviceFactory) {
                // remove returns true only while the model is still pending. For example, two ADDs
                // for one model in flight together share one set entry, so the first completion
                // emits DEVICE_ADDED and the second emits nothing.
                added = pendingDiscovery.remove(deviceModel) ? internalDeviceFactory.getDevice(deviceModel) : Optional.empty();
            }
            added.ifPresent(device -> {
                triggerDeviceEventListeners(new DeviceEvent(DeviceEventStatus.DEVICE_ADDED, device));
            });
        });
    }
    
    /**
     * Each handler gets its own task on clientExecutor, so handlers run apart from the notifying
     * thread. A RejectedExecutionException ends dispatch for the remaining handlers; tasks already
     * accepted still run.
     */
    private void triggerDeviceEventListeners(DeviceEvent deviceEvent) {
        LOG.trace("Triggering Device Event Listeners On Device '{}'", deviceEvent.getDevice().getID());
        try {
            for (final Iterator<DeviceEventHandler> iter = listeners.iterator(); iter.hasNext(); ) {
                final DeviceEventHandler listener = iter.next();
                clientExecutor.execute(() -> listener.onDeviceEvent(deviceEvent));
            }
        } catch (RejectedExecutionException ex) {
            DeviceEventStatus eventStatus = deviceEvent.getStatus();
            Device device = deviceEvent.getDevice();
            LOG.error("Failed To Send On Device Event For Device: '{}' Status: '{}'", device.getID(), eventStatus.toString(), ex);
            return;
        }
    }
    
    /**
     * Matches by equals and reports whether a handler was found and removed.
     */
    boolean removeDeviceEventListener(DeviceEventHandler listener) {
        boolean removed = listeners.remove(listener);
        if (!removed) {
            LOG.info("Failed to remove DeviceEventHandler, listener was not found");
        } else {
            LOG.info("Successfully removed DeviceEventHandler");
        }
        return removed;
    }
    
    /**
     * Returns true if at least one handler was registered just before clearing.
     */
    boolean removeDeviceEventListeners() {
        boolean removed = listeners.isEmpty() == false;
        listeners.clear();
        return removed;
    }
    
    /**
     * Returns a copy holding only Devices already created; models whose discovery is still pending
     * are not included.
     */
    Collection<Device> getDevices() {
        return internalDeviceFactory.getDevices();
    }
    
    /**
     * Waits without a time limit for the port scan. The result must be a DeviceConnectionInfo; any
     * other type fails the cast, and that exception is wrapped like the others. Returns null when
     * configuration fails or activation throws EventSupplierException, so callers must check for
     * null. Every other exception, including the one thrown for a null scan result, reaches the
     * catch, which calls shutdown(): the table listener and all handlers are dropped before the
     * wrapped exception is thrown.
     */
    ConnectedParent connect(String port, boolean restoreDefaults) throws GatewayConnectionException {
        LOG.info("Connecting to port {} ...", port);
        final Future<EventSupplierInfo> eventSupplierInfoFuture = comPortManager.scanConnection(port);
        ConnectedParent cParent = null;

        EventSupplierInfo info = null;
        try {
            info = eventSupplierInfoFuture.get();
            if (info == null) {
                throw new GatewayConnectionException("Unable To Establish Connection To '" + port + "'");
            }
            LOG.info("Successfully Established Connection To Port {}", port);
            final DeviceConnectionInfo deviceConnectionInfo = (DeviceConnectionInfo) info;
            // Access is held during configuration and activation; the finally releases it whenever
            // info was obtained, even when an exception is thrown.
            info.eventSupplier.acquireAccess();
            if (configure(deviceConnectionInfo, restoreDefaults)) {
                try {
                    LOG.info("Activating Device Models For Connection {}", deviceConnectionInfo.getEUI64());
                    cParent = deviceModelTable.activateDeviceModels(deviceConnectionInfo, DeviceModelTable.COORDINATOR, deviceModels -> {
                        LOG.trace("Finished Activating Device Models. Device Model List Size: {}", String.valueOf(deviceModels.size()));
                    });
                } catch (EventSupplierException e) {
                    LOG.error("Failed To Activate Device Properly", e);
                }
            } else {
                LOG.error("Cannot Activate Device '{}'", info.eui64);
            }
        } catch (Exception ex) {
            shutdown();
            // The catch swallows the interrupt into the wrapped exception, so the thread's
            // interrupt flag is set again for callers.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new GatewayConnectionException(ex);
        } finally {
            if (info != null) {
                try {
                    info.eventSupplier.releaseAccess();
                } catch (EventSupplierException e) {
                    // An exception thrown here replaces any exception already leaving the try or
                    // catch block.
                    throw new GatewayConnectionException(e);
                }
            }
        }
        return cParent;
    }
    
    /**
     * With restoreDefaults set, the device is reset and then configured. Otherwise the current
     * configuration is read. If the read fails, false is returned. If no configuration is present,
     * the coordinator config is applied without a reset. A combined-interface configuration is
     * accepted as is and nothing is written. Any other configuration is logged, reset and
     * replaced. Listed exceptions are logged and give false.
     */
    private boolean configure(DeviceConnectionInfo info, boolean restoreDefaults) {
        boolean configured = false;
        try {
            if (restoreDefaults) {
                restoreDeviceToDefaults(info);
                return configureDeviceAsCoordinator(info);
            }
        
            ReadConfigurationRecord readConfigurationRecord = configurationManager.readConfiguration(null, info, record -> {});
            CompletableFuture<ReadConfigurationRecord> future = dialogueManager.submit(readConfigurationRecord);
            // Waits at most one minute; the outcome is taken from the record's status field, and a
            // timeout goes to the catch below.
            future.get(1, TimeUnit.MINUTES);
            
            if (readConfigurationRecord.status != DialogueRecord.DialogueStatusEnum.SUCCESS) {
                LOG.info("Failed To Read Configuration For Connection '{}', Status '{}'", info.getEUI64(), readConfigurationRecord.status);
                return false;
            }
            
            if (!ConfigurationUtil.isConfigurationPresent(readConfigurationRecord.configDoc)) {
                LOG.info("No Configuration Is Present For Connection '{}'", info.getEUI64());
                return configureDeviceAsCoordinator(info);
            }
            
            final DeviceConfig config = ConfigurationUtil.getDeviceConfigFromConfigDocument(readConfigurationRecord.configDoc);
            // A combined-interface configuration is what this code treats as a correctly
            // configured coordinator.
            final boolean isCoordinator = ConfigurationUtil.isCombinedInterface(config);
            if (isCoordinator) {
                LOG.info("Device '{}' Is Configured Correctly", info.getEUI64());
                configured = true;
            } else {
                LOG.info("Device '{}' Is Not Configured Correctly", info.getEUI64());
                logConfigDoc(readConfigurationRecord.configDoc);
                LOG.info("Attempting to correct configuration...");
                restoreDeviceToDefaults(info);
                return configureDeviceAsCoordinator(info);
            }
        } catch (ParserConfigurationException | TimeoutException | ExecutionException e) {
            LOG.error("Failed To Configure Device '{}' Properly", info.getEUI64(), e);
        } catch (ConfigurationParseException e) {
            LOG.error("Failed To Parse Configuration", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.error("Failed To Configure Device '{}' Properly", info.getEUI64(), e);
        }
        return configured;
    }
    
    /**
     * With a custom path, any failure from the file attempt triggers a second attempt with the
     * same string as a classpath resource. This includes a missing file and a dialogue that ends
     * without SUCCESS. For example, a path not found on disk is then looked up through
     * getResourceAsStream.
     */
    private boolean configureDeviceAsCoordinator(DeviceConnectionInfo info) {
        LOG.info("Attempting to configure '{}'", info.getEUI64());
        if (!customerConfig.isPresent()) {
            return tryFromResourcePath(info, COORDINATOR_FILE);
        } else {
            boolean success = tryFromFilePath(info, customerConfig.get());
            if (!success) {
                success = tryFromResourcePath(info, customerConfig.get());
            }
            return success;
        }
    }
    
    /**
     * getResourceAsStream returns null for a missing resource. Try-with-resources skips closing a
     * null stream, and DocumentBuilder.parse rejects a null stream with IllegalArgumentException,
     * which is caught here and gives false. A path without a leading slash is resolved relative to
     * this class's package.
     */
    private boolean tryFromResourcePath(DeviceConnectionInfo info, String configFile) {
        try (InputStream configStream = getClass().getResourceAsStream(configFile)) {
            return parseConfigStream(info, configStream);
        } catch (ParserConfigurationException | TimeoutException | ExecutionException | SAXException |
                IOException | NullPointerException | IllegalArgumentException | ConfigurationParseException e) {
            LOG.error("Failed To Configure Device {}", info.getEUI64(), e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.error("Failed To Configure Device {}", info.getEUI64(), e);
            return false;
        }
    }
    
    /**
     * A missing file raises an IOException, and a malformed path raises InvalidPathException, a
     * subclass of IllegalArgumentException. Both give false, so the caller can fall back to the
     * resource.
     */
    private boolean tryFromFilePath(DeviceConnectionInfo info, String configFile) {
        try (InputStream configStream = Files.newInputStream(Paths.get(configFile))) {
            return parseConfigStream(info, configStream);
        } catch (SecurityException | UnsupportedOperationException |
                ParserConfigurationException | TimeoutException | ExecutionException | SAXException |
                IOException | NullPointerException | IllegalArgumentException | ConfigurationParseException e) {
            LOG.error("Failed To Configure Device {}", info.getEUI64(), e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.error("Failed To Configure Device {}", info.getEUI64(), e);
            return false;
        }
    }
    
    /**
     * Parses the stream into a DOM and wraps it in a startup configuration record for the
     * connection's event supplier. It submits the record, waits up to one minute and returns true
     * only for SUCCESS. Checked exceptions are left to the two callers, which turn them into
     * false.
     */
    private boolean parseConfigStream(DeviceConnectionInfo info, InputStream configStream) throws ParserConfigurationException,
            SAXException, IOException, InterruptedException, ExecutionException, TimeoutException, ConfigurationParseException {
        
        final DocumentBuilderFactory dBFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities from the configuration file
        dBFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dBFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Entity references are left as nodes instead of being replaced with their content.
        dBFactory.setExpandEntityReferences(false);
        final DocumentBuilder dBuilder = dBFactory.newDocumentBuilder();
        final Document configDoc = dBuilder.parse(configStream);
        // The event supplier must be a DeviceConnection. A ClassCastException is not in the
        // callers' catch lists, so it travels up to connect, which shuts down and wraps it.
        final ConfigurationRecord configurationRecord = configurationManager.startupConfiguration(null, (DeviceConnection) info.eventSupplier, configDoc, record -> {});
        
        final CompletableFuture<ConfigurationRecord> result = dialogueManager.submit(configurationRecord);
        result.get(1, TimeUnit.MINUTES);
        
        LOG.trace("Configuration Dialogue With Status {}", configurationRecord.status);
        
        if (configurationRecord.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
            LOG.info("Successfully configured device");
            return true;
        } else {
            LOG.info("Failed to configure device");
            return false;
        }
    }
    
    /**
     * Waits only six seconds. The outcome is logged but not returned, so callers go on to
     * configure the device even after a failed or timed-out reset.
     */
    private void restoreDeviceToDefaults(DeviceConnectionInfo info) {
        LOG.info("Resetting Device '{}'", info.getEUI64());
        try {
            DefaultRecord restoreDefaultsRecord = configurationManager.buildResetToDefaultsRecord((DeviceConnection) info.eventSupplier, record -> {});
            final CompletableFuture<DefaultRecord> result = dialogueManager.submit(restoreDefaultsRecord);
            result.get(6, TimeUnit.SECONDS);
            if (restoreDefaultsRecord.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                LOG.info("Successfully restored device to default");
            } else {
                LOG.error("Failed to restore device to default");
            }
        } catch (ExecutionException | TimeoutException e) {
            LOG.error("Failed To Restore Device {} To Default", info.getEUI64(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LOG.error("Failed To Restore Device {} To Default", info.getEUI64(), e);
        }
    }
    
    /**
     * The document is printed even when trace logging is off, and print failures are logged only
     * at trace level.
     */
    private void logConfigDoc(Document configDoc) {
        try {
            final StringOutputStream outputStream = new StringOutputStream();
            ConfigurationUtil.printDocument(configDoc, outputStream);
            LOG.trace("Config Document: \n{}", outputStream.toString());
        } catch (TransformerException | UnsupportedEncodingException e) {
            LOG.trace("Failed to print config doc", e);
        }
    }
    
    /**
     * The result reflects only whether the table listener was removed. Cached Devices are kept,
     * and a discovery still in flight may complete, but with no handlers left no event is
     * delivered.
     */
    boolean shutdown() {
        boolean success = true;
        success &= deviceModelTable.removeListener(deviceModelSupplyListener);
        removeDeviceEventListeners();
        return success;
    }
    
    /**
     * Inner class so that new Devices can be built with the outer dialogueManager and
     * clientExecutor. Its synchronized methods lock the factory instance, the same monitor the
     * outer synchronized blocks use, so those blocks and these methods exclude one another.
     */
    private class InternalDeviceFactory {
        
        private Map<DeviceModel, Device> deviceMap;
        
        InternalDeviceFactory() {
            deviceMap = Collections.synchronizedMap(new HashMap<>());
        }
        
        /**
         * Returns the cached Device, or builds and caches one. Serial models count as locally
         * connected and all others as remote. The lighting group check comes before the thermostat
         * type check, so a model that matches both becomes a LightDevice. Both comparisons ignore
         * case against the ZigBee enum names.
         */
        synchronized Optional<Device> getDevice(DeviceModel model) {
            if (shouldBeExcluded(model)) {
                return Optional.empty();
            }
            Device device = deviceMap.get(model);
            if (device != null) {
                return Optional.of(device);
            }
            DeviceConnectionType deviceConnectionType = model instanceof RapidConnectSerialDeviceModel ? DeviceConnectionType.LOCALLY_CONNECTED : DeviceConnectionType.REMOTELY_CONNECTED;
            String deviceType = model.getDeviceType().getDeviceType();
            String deviceGroup = model.getDeviceType().getDeviceGroup();
            if (deviceGroup.equalsIgnoreCase(ZigBee.DeviceProfileGroup.LIGHTING.toString())) {
                device = new LightDevice(model, deviceConnectionType, dialogueManager, clientExecutor);
            } else if (deviceType.equalsIgnoreCase(ZigBee.DeviceID.Thermostat.toString())) {
                device = new ThermostatDevice(model, deviceConnectionType, dialogueManager, clientExecutor);
            } else {
                device = new ZigbeeDevice(model, deviceConnectionType, dialogueManager, clientExecutor);
            }
            deviceMap.put(model, device);
            return Optional.of(device);
        }
        
        synchronized Device removeDevice(DeviceModel model) {
            return deviceMap.remove(model);
        }
        
        /**
         * A copy, so callers can iterate without holding the factory's lock.
         */
        synchronized Collection<Device> getDevices() {
            return new ArrayList<>(deviceMap.values());
        }
    }
    
    // RapidConnect device models on endpoint 242 are not exposed as devices
    private static boolean shouldBeExcluded(DeviceModel model) {
        // Only the two RapidConnect model classes are checked. Any other model, or one without a
        // UInt8 ID, is never excluded.
        boolean exclude = false;
        if (model instanceof RapidConnectRemoteDeviceModel || model instanceof RapidConnectSerialDeviceModel) {
            Optional<UInt8> optionalEndpoint = model.getID(UInt8.class);
            if (optionalEndpoint.isPresent()) {
                exclude = optionalEndpoint.get().getValue() == 242;
            }
        }
        return exclude;
    }
}
