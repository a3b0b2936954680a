/*
 * Manages OTA firmware upgrades for the gateway's connections. For each connection it finds an OTA
 * server handler through the connected parent's primary device model. One bridge consumer carries
 * server progress reports to the registered listeners, and each delivery runs on the client
 * executor. OTA files are held in a local map until a server handler exists. Pause, unpause and
 * rate-limit calls send a waitForData request at once and register a callback that repeats it once
 * when a SUCCESS report at progress 0 arrives for the device. Per-device interval, delay and
 * progress maps are shared between these calls.
 */
package com.telnoren.gatewayapi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.DeviceConnectionType;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.gatewayapi.entity.UpgradeStatus;
import com.telnoren.gatewayapi.event.UpgradeProgress;
import com.telnoren.gatewayapi.event.device.DeviceEvent;
import com.telnoren.gatewayapi.event.device.DeviceEventHandler;
import com.telnoren.otaupgrade.InvalidOTAFileException;
import com.telnoren.otaupgrade.OTAFile;
import com.telnoren.otaupgrade.OTAServerHandler;
import belrarix.utilities.SerialUtil;
import com.telnoren.rotarrandevicemodel.ConnectedParent;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.RapidConnectSerialDeviceModel;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt32;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZCLStatusEnum;
import com.telnoren.serial.types.ZCLStatusEnum.ConcreteZCLStatusEnum;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements DeviceEventHandler so that the first locally connected DEVICE_ADDED event on a
 * connection can attach the progress bridge and hand over the queued files.
 */
public class InternalOtaHandler implements DeviceEventHandler {
    private final Logger LOG = LoggerFactory.getLogger(getClass());
    /**
     * Turns a report's node id and endpoint into the device id string, which the device callbacks
     * compare with Device.getID() to pick out reports for their own device.
     */
    private final BiFunction<NodeId, UInt8, String> deviceIdMapper;
    /**
     * Turns the server's concrete status into the public UpgradeStatus; a status missing from this
     * table gives null to UpgradeProgress.
     */
    private Map<ConcreteZCLStatusEnum, UpgradeStatus> upgradeStatusMap;
    /**
     * Property name whose presence on a primary device model marks that model as hosting the OTA
     * server handler.
     */
    private static final String OTA_SERVER = "0x0019 Server";
    /**
     * Device property that pauseOtaUpgrade reads once to cache the device's interval in
     * upgradeInterval.
     */
    private static final String UPGRADE_INTERVAL = "minimumblockperiod";
    /**
     * Key in the ProtocolProperty JSON that holds the device address as a hex string.
     */
    private static final String ADDRESS_HEX = "eui";

    /**
     * The caller's collection is stored as is, not copied; every device-level operation loops over
     * it.
     */
    private final Collection<ConnectionInfo> connectionInfos;
    private final Map<ConnectionInfo, ConnectedParent> connectionToConnectedParentMap;
    /**
     * One flag per connection, created only for the connections present at construction; it
     * becomes true after the first locally connected DEVICE_ADDED event on that connection.
     */
    private final Map<ConnectionInfo, AtomicReference<Boolean>> alreadyRegisteredMap;
    /**
     * Files registered while a connection has no server handler; onDeviceEvent passes them to the
     * server but never removes them from this map.
     */
    private final Map<ConnectionInfo, Collection<OTAFile>> filesMap;
    /**
     * Listener lists are CopyOnWriteArrayList, so triggerListeners can iterate them while
     * callbacks are registered or removed.
     */
    private final Map<ConnectionInfo, Collection<Consumer<UpgradeProgress>>> listenersMap;
    /**
     * Per-device interval, delay and progress lists shared by the pause, unpause and rate-limit
     * calls and their callbacks; unpause reads the interval and delay, defaulting to 1 and 0.
     */
    private final Map<Device, UInt16> upgradeInterval;
    private final Map<Device, UInt32> upgradeDelay;
    private final Map<Device, List<Double>> progressMap;
    private final Executor clientExecutor;

    /**
     * The pause, unpause and rate-limit callbacks per connection, so a new call deregisters the
     * one it registered earlier on the same connection.
     */
    private final Map<ConnectionInfo, Consumer<UpgradeProgress>> unpauseCallbacks = new ConcurrentHashMap<>();
    private final Map<ConnectionInfo, Consumer<UpgradeProgress>> pauseCallbacks = new ConcurrentHashMap<>();
    private final Map<ConnectionInfo, Consumer<UpgradeProgress>> setRateLimitCallbacks = new ConcurrentHashMap<>();
    private final Map<ConnectionInfo, Consumer<UpgradeProgress>> resetRateLimitCallbacks = new ConcurrentHashMap<>();
    /**
     * One instance, so the server handler can find it again when it is detached.
     */
    private final Consumer<OTAServerHandler.OTAUpgradeProgress> progressBridge = this::triggerListeners;

    /**
     * Fills the registration flags only for the connections present now, so onDeviceEvent can read
     * a flag for each of them.
     */
    InternalOtaHandler(BiFunction<NodeId, UInt8, String> deviceIdMapper, Collection<ConnectionInfo> connectionInfos, Map<ConnectionInfo, ConnectedParent> connectionToConnectedParentMap, Executor clientExecutor) {
        this.deviceIdMapper = deviceIdMapper;
        upgradeStatusMap = new ConcurrentHashMap<>();
        this.connectionInfos = connectionInfos;
        this.connectionToConnectedParentMap = connectionToConnectedParentMap;
        this.filesMap = new ConcurrentHashMap<>();
        this.listenersMap = new ConcurrentHashMap<>();
        upgradeInterval = new ConcurrentHashMap<>();
        upgradeDelay = new ConcurrentHashMap<>();
        progressMap = new ConcurrentHashMap<>();
        alreadyRegisteredMap = new ConcurrentHashMap<>();
        this.clientExecutor = clientExecutor;
        for (ConnectionInfo connectionInfo : connectionInfos) {
            alreadyRegisteredMap.put(connectionInfo, new AtomicReference<>(false));
        }

        // Each server status is linked to its public counterpart; REQUIRE_MODE_IMAGE is linked to
        // REQUIRE_MORE_IMAGE.
        upgradeStatusMap.put(ConcreteZCLStatusEnum.SUCCESS, UpgradeStatus.SUCCESS);
        upgradeStatusMap.put(ConcreteZCLStatusEnum.ABORT, UpgradeStatus.ABORT);
        upgradeStatusMap.put(ConcreteZCLStatusEnum.NOT_AUTHORIZED, UpgradeStatus.NOT_AUTHORIZED);
        upgradeStatusMap.put(ConcreteZCLStatusEnum.INVALID_IMAGE, UpgradeStatus.INVALID_IMAGE);
        upgradeStatusMap.put(ConcreteZCLStatusEnum.WAIT_FOR_DATA, UpgradeStatus.WAIT_FOR_DATA);
        upgradeStatusMap.put(ConcreteZCLStatusEnum.NO_IMAGE_AVAILABLE, UpgradeStatus.NO_IMAGE_AVAILABLE);
        upgradeStatusMap.put(ConcreteZCLStatusEnum.MALFORMED_COMMAND, UpgradeStatus.MALFORMED_COMMAND);
        upgradeStatusMap.put(ConcreteZCLStatusEnum.UNSUPPORTED_CLUSTER_COMMAND, UpgradeStatus.UNSUP_CLUSTER_COMMAND);
        upgradeStatusMap.put(ConcreteZCLStatusEnum.REQUIRE_MODE_IMAGE, UpgradeStatus.REQUIRE_MORE_IMAGE);
    }

    /**
     * A task the executor rejects is logged and dropped, so that listener misses the report and
     * the caller gets no exception.
     */
    private void queueCommand(Runnable runnable) {
        try {
            clientExecutor.execute(runnable);
        } catch (RejectedExecutionException ex) {
            LOG.error("Unable to submit task", ex);
        }
    }

    /**
     * Returns empty when the connection has no parent, the parent has no primary model, or the
     * model lacks the OTA_SERVER property. Otherwise the model is cast to
     * RapidConnectSerialDeviceModel, which throws ClassCastException if it is another kind of
     * model.
     */
    protected Optional<OTAServerHandler> getOtaServer(ConnectionInfo connectionInfo) {
        ConnectedParent cParent = connectionToConnectedParentMap.get(connectionInfo);

        if (cParent != null) {
            Optional<DeviceModel> deviceModel = cParent.getPrimaryDeviceModel();
            if (deviceModel.isPresent() && deviceModel.get().getProperty(OTA_SERVER).isPresent()) {
                return ((RapidConnectSerialDeviceModel) deviceModel.get()).getOTAServerHandler();
            }
        }
        return Optional.empty();
    }

    /**
     * Returns true only when the consumer was newly added; a consumer already in the list gives
     * false but still re-attaches the bridge. putIfAbsent keeps a list that another thread created
     * between the check and the insert.
     */
    boolean registerProgressHandler(ConnectionInfo connectionInfo, Consumer<UpgradeProgress> consumer) throws NullPointerException {
        Objects.requireNonNull(connectionInfo, "connectionInfo must not be null");
        Objects.requireNonNull(consumer, "consumer must not be null");

        boolean success = false;

        listenersMap.putIfAbsent(connectionInfo, new CopyOnWriteArrayList<>());

        Collection<Consumer<UpgradeProgress>> collection = listenersMap.get(connectionInfo);
        if (!collection.contains(consumer)) {
            success = collection.add(consumer);
        }
        // Re-attaches the bridge detached when the last listener was removed; the server ignores
        // a bridge that is already attached.
        getOtaServer(connectionInfo).ifPresent(serverHandler -> serverHandler.registerOTAServerProgressHandler(progressBridge));

        return success;
    }

    /**
     * Returns false when the connection has no list yet. Once the list is empty, whether or not
     * this consumer was found in it, the bridge is detached from the connection's server.
     */
    boolean deregisterProgressHandler(ConnectionInfo connectionInfo, Consumer<UpgradeProgress> consumer) throws NullPointerException {
        Objects.requireNonNull(connectionInfo, "connectionInfo must not be null");
        Objects.requireNonNull(consumer, "consumer must not be null");

        if (!listenersMap.containsKey(connectionInfo)) {
            return false;
        }

        Collection<Consumer<UpgradeProgress>> collection = listenersMap.get(connectionInfo);
        boolean success = collection.remove(consumer);

        if (collection.isEmpty() && getOtaServer(connectionInfo).isPresent()) {
            getOtaServer(connectionInfo).get().deregisterOTAServerProgressHandler(progressBridge);
        }

        return success;
    }

    /**
     * Builds one UpgradeProgress per server report and hands it to every listener of every
     * connection, not only the reporting one. Each listener gets its own executor task, so their
     * order depends on the executor.
     */
    private void triggerListeners(OTAServerHandler.OTAUpgradeProgress progress) {
        String id = deviceIdMapper.apply(progress.getNodeId(), progress.getEndpoint());
        UpgradeProgress upgradeProgress = new UpgradeProgress(progress.getUpgradeID(),
                progress.getProgress(), progress.isDone(), id,
                upgradeStatusMap.get(ZCLStatusEnum.getConcreteZCLStatusEnum(progress.getStatus().getCode())),
                progress.getOTAFileName(), progress.getOtaFirmwareVersion(),
                progress.getTimeStamp().getValue().getTime());
        listenersMap.forEach((connectionInfo, listeners) -> {
            for (Consumer<UpgradeProgress> c : listeners) {
                queueCommand(() -> c.accept(upgradeProgress));
            }
        });
    }

    /**
     * The file is parsed before anything else, so a missing or invalid file returns false and
     * changes nothing. With a server handler the file goes to the server unless an equal file is
     * already there. Without one it is kept in filesMap for onDeviceEvent. For example,
     * registering the same path twice returns false the second time.
     */
    boolean registerOtaFile(ConnectionInfo connectionInfo, String otaFilePath) {
        try {
            boolean otaFilePresent = false;
            OTAFile otaFile = new OTAFile(otaFilePath);
            Optional<OTAServerHandler> otaServerHandler = getOtaServer(connectionInfo);

            if (otaServerHandler.isPresent()) {
                for (OTAFile file : otaServerHandler.get().getOTAFiles()) {
                    if (otaFile.equals(file)) otaFilePresent = true;
                }
                if (!otaFilePresent) {
                    return otaServerHandler.get().addOTAFile(otaFile);
                } else {
                    return false;
                }
            } else {
                // The list is created only once per connection; later calls append to it.
                filesMap.putIfAbsent(connectionInfo, new ArrayList<>());
                Collection<OTAFile> otaFiles = filesMap.get(connectionInfo);

                otaFilePresent = false;
                for (OTAFile file : otaFiles) {
                    if (otaFile.equals(file)) otaFilePresent = true;
                }
                if (otaFilePresent) return false;

                return otaFiles.add(otaFile);
            }
        } catch (FileNotFoundException e) {
            LOG.error("File not found {}", otaFilePath, e);
            return false;
        } catch (InvalidOTAFileException e) {
            LOG.error("Invalid ota file {}", otaFilePath, e);
            return false;
        }
    }

    /**
     * Lists the file names from the server handler when there is one. Otherwise it lists the
     * locally held files, so the local list is ignored once a server exists.
     */
    List<String> getRegisteredOtaFiles(ConnectionInfo connectionInfo) {
        List<String> list = new ArrayList<>();
        Optional<OTAServerHandler> otaServerHandler = getOtaServer(connectionInfo);
        if (otaServerHandler.isPresent()) {
            for (OTAFile otaFile : otaServerHandler.get().getOTAFiles()) {
                list.add(otaFile.getFilename());
            }
        } else {
            if (filesMap.containsKey(connectionInfo)) {
                for (OTAFile otaFile : filesMap.get(connectionInfo)) {
                    list.add(otaFile.getFilename());
                }
            }
        }
        return list;
    }

    /**
     * Matches by substring: a path matches when it contains a registered file's name, so
     * "/fw/dev.ota" matches a file named "dev.ota". Only the first matching server file is
     * removed.
     */
    boolean deregisterOtaFile(ConnectionInfo connectionInfo, String otaFilePath) {
        Optional<OTAServerHandler> otaServerHandler = getOtaServer(connectionInfo);

        if (otaServerHandler.isPresent()) {
            List<OTAFile> registeredOTAFiles = otaServerHandler.get().getOTAFiles();
            for (OTAFile registeredOTAFile : registeredOTAFiles) {
                if (otaFilePath.contains(registeredOTAFile.getFilename())) {
                    // Matching local copies are removed too, so a later onDeviceEvent cannot add
                    // the file back to the server.
                    if (filesMap.containsKey(connectionInfo)) {
                        filesMap.get(connectionInfo).removeIf(file -> otaFilePath.contains(file.getFilename()));
                    }
                    return otaServerHandler.get().removeOTAFile(registeredOTAFile);
                }
            }
            LOG.error("Could not find ota file {}", otaFilePath);
            return false;
        } else {
            if (filesMap.containsKey(connectionInfo)) {
                // Without a server handler, returns true only if at least one local file matched.
                return filesMap.get(connectionInfo).removeIf(file -> otaFilePath.contains(file.getFilename()));
            }
        }
        return false;
    }

    /**
     * Parses the cached ProtocolProperty value as JSON and turns its hex "eui" string into a
     * most-significant-byte-first address. The callbacks call this again on each matching report
     * rather than keeping the first result.
     */
    protected Optional<IEEEAddress> getAddress(Device device) {
        Optional<Property> protocolProperty = device.getCachedProperty("ProtocolProperty");

        if (protocolProperty.isPresent()) {
            Property p = protocolProperty.get();

            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(p.getValue()).getAsJsonObject();
            return Optional.of(new IEEEAddress(SerialUtil.hexStringToMSBByteArray(jsonObject.get(ADDRESS_HEX).getAsString())));
        }

        return Optional.empty();
    }

    /**
     * Fixed current time, delay and interval that pauseOtaUpgrade sends with the final flag set to
     * true.
     */
    private UInt32 getCurrentTime() {
        return new UInt32(0);
    }

    private UInt32 getUpgradeDelay() {
        return new UInt32(15);
    }

    private UInt16 getUpgradeInterval() {
        return new UInt16(15);
    }

    /**
     * The request is sent at once, then repeated a single time when this device reports SUCCESS at
     * progress 0. waitForDataCalled belongs to this call and is shared by the callbacks on all
     * connections, so the repeat happens once per call in total. An exception on one connection is
     * logged, and the loop goes on to the next.
     */
    public void pauseOtaUpgrade(Device device) {
        Objects.requireNonNull(device);

        AtomicReference<Boolean> waitForDataCalled = new AtomicReference<>(false);

        for (ConnectionInfo connectionInfo : connectionInfos) {
            try {
                Optional<OTAServerHandler> otaServerHandler = getOtaServer(connectionInfo);
                if (otaServerHandler.isPresent() && getAddress(device).isPresent()) {
                    // Drops the callback that an earlier pause call registered on this connection.
                    Optional.ofNullable(pauseCallbacks.get(connectionInfo)).ifPresent(earlier -> deregisterProgressHandler(connectionInfo, earlier));
                    Consumer<UpgradeProgress> pauseProgressCallback = progress -> {
                        if (progress.getStatus().isPresent() &&
                                progress.getStatus().get() == UpgradeStatus.SUCCESS &&
                                progress.getId().equals(device.getID()) &&
                                progress.getProgress() == 0.0d &&
                                !waitForDataCalled.get()) {
                            // The device property is read asynchronously and only when no interval
                            // is cached, so a value cached earlier by setRateLimitPolicy is kept.
                            if (upgradeInterval.get(device) == null) {
                                device.getProperty(UPGRADE_INTERVAL).thenAccept(property ->
                                        upgradeInterval.put(device, new UInt16(Integer.parseInt(property.getValue()))));
                            }
                            otaServerHandler.get().waitForData(getAddress(device).get(),
                                    getCurrentTime(), getUpgradeDelay(), getUpgradeInterval(), true);
                            waitForDataCalled.set(true);
                        }
                    };
                    otaServerHandler.get().waitForData(getAddress(device).get(),
                            getCurrentTime(), getUpgradeDelay(), getUpgradeInterval(), true);

                    registerProgressHandler(connectionInfo, pauseProgressCallback);
                    pauseCallbacks.put(connectionInfo, pauseProgressCallback);
                }
            } catch (Exception e) {
                LOG.error("Unable to pause", e);
            }
        }
    }

    /**
     * A non-empty progress list means the rate-limit callback recorded progress before its repeat
     * request. In that case the stored delay is dropped, so the resume requests use delay 0. The
     * list is then reset. This method has no try/catch, so an exception on one connection stops
     * the loop.
     */
    public void unpauseOtaUpgrade(Device device) {
        Objects.requireNonNull(device);

        AtomicReference<Boolean> waitForDataCalled = new AtomicReference<>(false);

        if (progressMap.containsKey(device) && !progressMap.get(device).isEmpty() && progressMap.get(device).size() > 0) {
            upgradeDelay.remove(device);
        }
        progressMap.put(device, new CopyOnWriteArrayList<>());
        for (ConnectionInfo connectionInfo : connectionInfos) {
            Optional<OTAServerHandler> otaServerHandler = getOtaServer(connectionInfo);
            if (otaServerHandler.isPresent() && getAddress(device).isPresent()) {
                Optional.ofNullable(unpauseCallbacks.get(connectionInfo)).ifPresent(earlier -> deregisterProgressHandler(connectionInfo, earlier));
                // The repeat request uses the maps as they are when the report arrives, so a
                // rate-limit change made in between takes effect.
                Consumer<UpgradeProgress> unpauseProgressCallback = progress -> {
                    if (progress.getStatus().isPresent() &&
                            progress.getStatus().get() == UpgradeStatus.SUCCESS &&
                            progress.getId().equals(device.getID()) &&
                            progress.getProgress() == 0.0d &&
                            !waitForDataCalled.get()) {
                        otaServerHandler.get().waitForData(getAddress(device).get(),
                                new UInt32(0), upgradeDelay.getOrDefault(device, new UInt32(0)),
                                upgradeInterval.getOrDefault(device, new UInt16(1)), false);
                        waitForDataCalled.set(true);
                    }
                };
                otaServerHandler.get().waitForData(getAddress(device).get(),
                        new UInt32(0), upgradeDelay.getOrDefault(device, new UInt32(0)),
                        upgradeInterval.getOrDefault(device, new UInt16(1)), false);

                registerProgressHandler(connectionInfo, unpauseProgressCallback);
                unpauseCallbacks.put(connectionInfo, unpauseProgressCallback);
            }
        }
    }

    /**
     * Stores the policy's interval and delay for later unpause calls, sends them at once, and
     * repeats them once on a SUCCESS report at progress 0. The progress list is replaced before
     * the loop, so any earlier record is cleared even when no connection qualifies.
     */
    public void setRateLimitPolicy(Device device, RateLimitPolicy policy) {
        Objects.requireNonNull(device);
        Objects.requireNonNull(policy);

        List<Double> progressList = new CopyOnWriteArrayList<>();
        progressMap.put(device, progressList);

        AtomicReference<Boolean> waitForDataCalled = new AtomicReference<>(false);

        for (ConnectionInfo connectionInfo : connectionInfos) {
            Optional<OTAServerHandler> otaServerHandler = getOtaServer(connectionInfo);
            if (otaServerHandler.isPresent() && getAddress(device).isPresent()) {
                Optional.ofNullable(setRateLimitCallbacks.get(connectionInfo)).ifPresent(earlier -> deregisterProgressHandler(connectionInfo, earlier));
                // The values are stored only when a connection has both a server handler and a
                // device address.
                upgradeInterval.put(device, new UInt16(policy.getUpgradeInterval()));
                upgradeDelay.put(device, new UInt32(policy.getUpgradeDelay()));
                Consumer<UpgradeProgress> setRateLimitProgressCallback = progress -> {
                    if (progress.getStatus().isPresent() && progress.getId().equals(device.getID())) {
                        if (progress.getStatus().get() == UpgradeStatus.SUCCESS &&
                                progress.getId().equals(device.getID()) && progress.getProgress() == 0.0d &&
                                !waitForDataCalled.get()) {
                            otaServerHandler.get().waitForData(getAddress(device).get(),
                                    new UInt32(0), new UInt32(policy.getUpgradeDelay()),
                                    new UInt16(policy.getUpgradeInterval()), false);
                            waitForDataCalled.set(true);
                        } else if (progress.isComplete()) {
                            upgradeDelay.remove(device);
                            progressMap.put(device, new CopyOnWriteArrayList<>());
                            upgradeInterval.remove(device);
                        } else {
                            // Before the repeat request, non-zero progress values are recorded.
                            // For example, reports of 0.25 then 0.5 leave [0.25, 0.5], and a later
                            // unpause then drops the delay. After the repeat request, the delay is
                            // dropped instead.
                            if (waitForDataCalled.get()) {
                                upgradeDelay.remove(device);
                            } else {
                                if (progress.getProgress() != 0d && !waitForDataCalled.get()) {
                                    progressList.add(progress.getProgress());
                                    progressMap.put(device, progressList);
                                }
                            }
                        }
                    }
                };
                otaServerHandler.get().waitForData(getAddress(device).get(),
                        new UInt32(0), new UInt32(policy.getUpgradeDelay()),
                        new UInt16(policy.getUpgradeInterval()), false);
                registerProgressHandler(connectionInfo, setRateLimitProgressCallback);
                setRateLimitCallbacks.put(connectionInfo, setRateLimitProgressCallback);
            }
        }
    }

    /**
     * Stores interval 1 and delay 0, the same defaults unpause uses, then sends them at once and
     * again on the first SUCCESS report at progress 0.
     */
    public void resetRateLimitPolicy(Device device) {
        Objects.requireNonNull(device);

        AtomicReference<Boolean> waitForDataCalled = new AtomicReference<>(false);

        for (ConnectionInfo connectionInfo : connectionInfos) {
            Optional<OTAServerHandler> otaServerHandler = getOtaServer(connectionInfo);
            if (otaServerHandler.isPresent() && getAddress(device).isPresent()) {
                Optional.ofNullable(resetRateLimitCallbacks.get(connectionInfo)).ifPresent(earlier -> deregisterProgressHandler(connectionInfo, earlier));
                upgradeInterval.put(device, new UInt16(1));
                upgradeDelay.put(device, new UInt32(0));
                Consumer<UpgradeProgress> resetRateLimitProgressCallback = progress -> {
                    if (progress.getStatus().isPresent() &&
                            progress.getStatus().get() == UpgradeStatus.SUCCESS &&
                            progress.getId().equals(device.getID()) &&
                            progress.getProgress() == 0.0d &&
                            !waitForDataCalled.get()) {
                        otaServerHandler.get().waitForData(getAddress(device).get(),
                                new UInt32(0), new UInt32(0), new UInt16(1), false);
                        waitForDataCalled.set(true);
                    }
                };

                otaServerHandler.get().waitForData(getAddress(device).get(),
                        new UInt32(0), new UInt32(0), new UInt16(1), false);
                registerProgressHandler(connectionInfo, resetRateLimitProgressCallback);
                resetRateLimitCallbacks.put(connectionInfo, resetRateLimitProgressCallback);
            }
        }
    }

    /**
     * Applies the policy to each connection that has a server handler now. Connections without one
     * are skipped and not revisited.
     */
    public void setOtaUpgradePolicy(UpgradePolicy policy) {
        Objects.requireNonNull(policy);

        for (ConnectionInfo connectionInfo : connectionInfos) {
            Optional<OTAServerHandler> otaServerHandler = getOtaServer(connectionInfo);
            if (otaServerHandler.isPresent()) {
                OTAServerHandler.UpgradePolicy upgradePolicy = otaServerHandler.get()
                        .createUpgradePolicy(policy.isAllowUpgrade(),
                                policy.isAllowDowngrade(), policy.isAllowAllUpgrades());
                otaServerHandler.get().setUpgradePolicy(upgradePolicy);
            }
        }
    }

    @Override
    public void onDeviceEvent(DeviceEvent event) {
        switch (event.getStatus()) {
            case DEVICE_ADDED:
                for (ConnectionInfo connectionInfo : connectionInfos) {
                    if (event.getDevice().getDeviceConnectionType() == DeviceConnectionType.LOCALLY_CONNECTED &&
                            !alreadyRegisteredMap.get(connectionInfo).get()) {
                        getOtaServer(connectionInfo).ifPresent(serverHandler ->
                                serverHandler.registerOTAServerProgressHandler(progressBridge));
                        Collection<OTAFile> otaFiles = filesMap.getOrDefault(connectionInfo, Collections.emptyList());
                        // The server handler is looked up again for each file.
                        otaFiles.forEach(file ->
                                getOtaServer(connectionInfo).ifPresent(serverHandler -> serverHandler.addOTAFile(file)));
                        alreadyRegisteredMap.get(connectionInfo).set(true);
                    }
                }
                break;
            default:
                break;
        }
    }
}
