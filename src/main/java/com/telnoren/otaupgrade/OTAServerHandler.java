/*
 * Serves Zigbee OTA firmware images to devices over a DeviceConnection, reacting to the Query Next
 * Image, Image Block and Upgrade End frames that receiveEvent dispatches. A query picks the first
 * registered OTAFile that matches the device and the upgrade/downgrade policy, stores an
 * UpgradeInformation under the device EUI64 in mUpgradeMap, and answers. Later block requests are
 * served from that entry in slices of at most 50 bytes, unless an abort or wait-for-data set
 * through the public methods takes precedence. Upgrade End removes the entry. sendImageNotify sets
 * marks that gate query answers unless all upgrades are allowed, and a 5 second timer clears them;
 * progress goes to registered consumers as OTAUpgradeProgress.
 */
package com.telnoren.otaupgrade;

import com.telnoren.dialogues.events.MMBEventListener;
import com.telnoren.dialogues.events.MMBEventObject;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.serial.IFrame;
import com.telnoren.serial.rha.otabootload.RHAOTAImageBlockRequest;
import com.telnoren.serial.rha.otabootload.RHAOTAImageBlockResponse;
import com.telnoren.serial.rha.otabootload.RHAOTAQueryNextImageRequest;
import com.telnoren.serial.rha.otabootload.RHAOTAQueryNextImageResponse;
import com.telnoren.serial.rha.otabootload.RHAOTAUpgradeEndRequest;
import com.telnoren.serial.rha.otabootload.RHAOTAUpgradeEndResponse;
import com.telnoren.serial.rha.undefined.RHAUndefined;
import com.telnoren.serial.rha.utility.RHAError;
import com.telnoren.serial.rha.utility.RHAModuleInfoResponse;
import com.telnoren.serial.rha.zclmessages.RHASendZCLUnicast;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt32;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.UTCTime;
import com.telnoren.serial.types.ZCLStatusEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.utilities.SerialUtil;
import belrarix.zigbee.ZigBee;
import belrarix.zigbee.zcl.cluster.OTA;

/**
 * OTA server handler that handles OTA upgrade messages
 */
public class OTAServerHandler implements MMBEventListener {

    /**
     * Logger for abort warnings, missing-file notices and image notify errors.
     */
    private final Logger LOG = LoggerFactory.getLogger(getClass());
    /**
     * Connection that delivers the registered frame types to receiveEvent and carries every
     * response, abort and notify this handler sends.
     */
    private final DeviceConnection mConnection;
    /**
     * True while OTA traffic is being served: a query or block request sets it, and
     * stopEmittingProgress clears it once no unaborted session remains. A block request that
     * arrives while it is false is answered with ABORT.
     */
    private final AtomicBoolean isStarted;
    /**
     * Registered images in insertion order; the order decides which of several matching files a
     * query gets, because selection takes the first match. Reads and writes happen under this
     * object's monitor.
     */
    private final List<OTAFile> mOTAFiles;

    //the endpoint used by the OTA server cluster
    private final UInt8 localEndpointID;
    /**
     * Progress consumers; the copy-on-write list lets triggerOTAServerListeners iterate while
     * consumers are registered or removed from other threads.
     */
    private final Collection<Consumer<OTAUpgradeProgress>> otaZigbeeEventListeners;

    /**
     * One UpgradeInformation per device EUI64. An entry is put when a query is answered with a
     * file, dropped or replaced by the next answered query from that device, and removed by
     * Upgrade End; aborted entries stay until then.
     */
    private final ConcurrentHashMap<IEEEAddress, UpgradeInformation> mUpgradeMap;
    /**
     * Image Notify state per device: true from sendImageNotify until the device's first query is
     * answered through the notify path, then false. The entry is removed by any block request or
     * Upgrade End from that device, by the notify timeout, or when a notified query finds no file.
     */
    private final ConcurrentHashMap<IEEEAddress, Boolean> imageNotifyMap;

    /**
     * Bit positions in the ZCL frame control byte: bit 0 marks a cluster-specific command, bit 3
     * the server-to-client direction, and bit 4 disables the default response.
     */
    private static final int CLUSTER_SPECIFIC_BIT = 0;
    private static final int CLUSTER_SIDE_BIT = 3;
    private static final int DEFAULT_RESPONSE_BIT = 4;
    /**
     * Bit positions in the OTA file header field control, tested against
     * OTAFile.getHeaderFieldControl when matching files to requests.
     */
    private static final int SECURITY_CREDENTIAL_VERSION_LOCATION = 0;
    private static final int DEVICE_SPECIFIC_FILE_LOCATION = 1;
    private static final int HARDWARE_VERSION_LOCATION = 2;
    /**
     * Bit set in the options of the ABORT and WAIT_FOR_DATA unicasts; createDefaultResponse leaves
     * the options unset.
     */
    private static final int ENABLE_RECEPTION_OF_APS_ACK_BIT = 1;

    /**
     * Image Notify payload types; each value adds one field after the query jitter, so type 3
     * carries manufacturer code, image type and file version.
     */
    private static final short QUERY_JITTER = 0;
    private static final short QUERY_JITTER_MANUFACTURER_CODE = 1;
    private static final short QUERY_JITTER_MANUFACTURER_CODE_IMAGE_TYPE = 2;
    private static final short QUERY_JITTER_MANUFACTURER_CODE_IMAGE_TYPE_FILE_VERSION = 3;

    /**
     * One-byte status codes reused in responses and progress reports.
     */
    private final byte ZCL_STATUS_NO_IMAGE_AVAILABLE
            = ZCLStatusEnum.ConcreteZCLStatusEnum.NO_IMAGE_AVAILABLE.getCode();
    private final byte ZCL_STATUS_SUCESS
            = ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.getCode();

    /**
     * Upper limit on the data bytes in one Image Block Response, whatever maximum the device asks
     * for.
     */
    private static final short BLOCK_SIZE = 50;

    /**
     * Policy flags read by file selection and by the query handler; after construction they change
     * only through the synchronized setters.
     */
    private boolean mAllowUpgrade;
    private boolean mAllowDowngrade;
    private boolean mAllowAllUpgrades;

    /**
     * Devices that were sent an Image Notify and are not yet cleared. A query from a device in
     * this set whose imageNotifyMap entry is still true is answered through the notify path. Block
     * requests, Upgrade End, a missing file and the notify timeout take devices out.
     */
    private CopyOnWriteArraySet<IEEEAddress> addresses;

    /**
     * Milliseconds after sendImageNotify before its timer clears the device's notify marks.
     */
    private static final int IMAGE_NOTIFY_TIMEOUT = 5000;

    /**
     * Number of outstanding Image Notifies. Every decrement goes through updateAndGet with a floor
     * of zero, so extra decrements from timers and answered queries cannot make it negative.
     */
    private final AtomicInteger imageNotifyCounter;

    /**
     * Denotes whether upgrades or downgrades are allowed. Allow upgrade means
     * files that have a newer version then the one currently installed will be
     * upgraded. Allow downgrade means files that have an older version then the
     * one currently installed will be upgraded.
     */
    public static class UpgradePolicy {

        private boolean allowUpgrade;
        private boolean allowDowngrade;
        private boolean allowAllUpgrades;

        private UpgradePolicy(boolean allowUpgrade,
                              boolean allowDowngrade,
                              boolean allowAllUpgrades) {
            this.allowUpgrade = allowUpgrade;
            this.allowDowngrade = allowDowngrade;
            this.allowAllUpgrades = allowAllUpgrades;
        }

        /**
         * Determines if the device should attempt to perform an OTA Upgrade
         * when the installed Firmware version is below the version being
         * upgraded to
         *
         * @return true if OTA upgrades are allowed otherwise false
         */
        public boolean isAllowUpgrade() {
            return allowUpgrade;
        }

        /**
         * Determines if the device should attempt to perform an OTA Upgrade
         * when the installed Firmware version is above the version being
         * upgraded to
         *
         * @return true if OTA downgrades are allowed otherwise false
         */
        public boolean isAllowDowngrade() {
            return allowDowngrade;
        }

        /**
         * Determines if Query Next Image requests are answered for devices
         * that were not sent an Image Notify.
         *
         * @return true if all such requests are answered otherwise false
         */
        public boolean isAllowAllUpgrades() {
            return allowAllUpgrades;
        }
    }

    /**
     * Factory for policies, needed because the UpgradePolicy constructor is private; the returned
     * object changes nothing until it is passed to setUpgradePolicy.
     */
    public UpgradePolicy createUpgradePolicy(boolean allowUpgrade,
                                             boolean allowDowngrade,
                                             boolean allowAllUpgrades) {
        return new UpgradePolicy(allowUpgrade, allowDowngrade, allowAllUpgrades);
    }

    /**
     * Creates an OTAServerHandler and registers it for the OTA messages
     * received on the given connection. By default it will prevent devices
     * that are downgrading and allow devices that are upgrading.
     *
     * @param connection connection used to receive and send OTA messages
     * @param localEndpointID endpoint of the OTA server cluster
     *
     * @return the created OTAServerHandler
     */
    public static OTAServerHandler createOTAServerHandler(DeviceConnection connection, UInt8 localEndpointID) {
        // init runs after construction, so the handler is registered with the connection only once
        // all its fields are assigned; callers get a handler that already receives frames.
        OTAServerHandler handler = new OTAServerHandler(connection, localEndpointID);
        handler.init();
        return handler;
    }

    private OTAServerHandler(DeviceConnection connection, UInt8 localEndpointID) {
        this.mConnection = connection;
        this.isStarted = new AtomicBoolean(false);
        // Initial capacity only; the list grows past 20 files.
        this.mOTAFiles = new ArrayList<>(20);
        this.mUpgradeMap = new ConcurrentHashMap<>();
        this.imageNotifyMap = new ConcurrentHashMap<>();
        this.otaZigbeeEventListeners = new CopyOnWriteArrayList<>();
        this.imageNotifyCounter = new AtomicInteger(0);

        // Defaults for a new handler: upgrades accepted, downgrades refused, and mAllowAllUpgrades
        // keeps the field default of false, so only notified devices are answered.
        this.mAllowUpgrade = true;
        this.mAllowDowngrade = false;
        this.localEndpointID = localEndpointID;
        this.addresses = new CopyOnWriteArraySet<>();
    }

    /**
     * Registers this handler for the OTA messages received on the connection.
     */
    protected void init() {
        // The connection passes frames of these types to receiveEvent; the three OTA request types
        // drive the whole upgrade flow.
        mConnection.addReceiveMessageListener(RHAOTAQueryNextImageRequest.class, this);
        mConnection.addReceiveMessageListener(RHAOTAImageBlockRequest.class, this);
        mConnection.addReceiveMessageListener(RHAOTAUpgradeEndRequest.class, this);
        mConnection.addReceiveMessageListener(RHAError.class, this);
        mConnection.addReceiveMessageListener(RHAModuleInfoResponse.class, this);
    }

    @Override
    public void receiveEvent(MMBEventObject obj) {
        // Dispatch is by the runtime type of the frame, and each handler runs on the thread that
        // delivered the event.
        final IFrame frame = (IFrame) obj.eventObj;
        if (frame instanceof RHAOTAQueryNextImageRequest) {
            handleOTAQueryNextImageRequest((RHAOTAQueryNextImageRequest) frame);
        } else if (frame instanceof RHAOTAImageBlockRequest) {
            handleOTAImageBlockRequest((RHAOTAImageBlockRequest) frame);
        } else if (frame instanceof RHAOTAUpgradeEndRequest) {
            handleOTAUpgradeEndRequest((RHAOTAUpgradeEndRequest) frame);
        } else if (frame instanceof RHAError) {
            handleError((RHAError) frame);
        }
    }

    /**
     * sets the upgrade policy for the SDK
     *
     * @param upgradePolicy upgrade policy to set
     */
    public synchronized void setUpgradePolicy(UpgradePolicy upgradePolicy) {
        // Copies each flag of the policy into this handler; the setters synchronize on the same
        // monitor, so these reentrant calls proceed while this method holds it.
        setAllowUpgrade(upgradePolicy.isAllowUpgrade());
        setAllowDowngrade(upgradePolicy.isAllowDowngrade());
        setAllowAllUpgrades(upgradePolicy.isAllowAllUpgrades());
    }

    /*
     * Handle Listeners
     */
    private void triggerOTAServerListeners(OTAUpgradeProgress otaUpgradeProgress) {
        // Consumers run synchronously, in registration order, on the thread handling the frame; a
        // consumer that throws stops the remaining ones, and the exception reaches the message
        // handler that reported.
        otaZigbeeEventListeners.forEach((listener) -> {
            listener.accept(otaUpgradeProgress);
        });
    }

    /**
     * Registers a listener for {@link OTAUpgradeProgress}
     *
     * @param consumer listener to register
     */
    public void registerOTAServerProgressHandler(Consumer<OTAUpgradeProgress> consumer) {
        // The contains check keeps a consumer from being registered twice, which would otherwise
        // make it receive every report twice.
        if (!otaZigbeeEventListeners.contains(consumer)) {
            otaZigbeeEventListeners.add(consumer);
        }
    }

    /**
     * Deregisters a listener for {@link OTAUpgradeProgress}
     *
     * @param consumer listener to deregister
     */
    public void deregisterOTAServerProgressHandler(Consumer<OTAUpgradeProgress> consumer) {
        // Removing a consumer that was never registered has no effect.
        otaZigbeeEventListeners.remove(consumer);
    }

    /*
     * OTA Upgrade Sections
     */
    private void handleOTAQueryNextImageRequest(RHAOTAQueryNextImageRequest request) {
        // Any query marks the server as started, which lets later block requests through instead
        // of having them aborted.
        isStarted.compareAndSet(false, true);

        // The file is chosen before branching, so every path answers with the same selection; null
        // means no registered file fits this device.
        OTAFile targetOTAFile = getCorrectOTAFileForNextImageRequest(request);

        // Open path: with all upgrades allowed, a device that has no notify entry is answered
        // directly. Any earlier session for it is dropped first, so the answer starts a new one.
        if (allowAllUpgrades() && !imageNotifyMap.containsKey(request.getEUI64())) {
            if (mUpgradeMap.containsKey(request.getEUI64())) {
                mUpgradeMap.remove(request.getEUI64());
            }

            handleQueryNextImageRequest(request, targetOTAFile);
            // This empties the whole addresses set, not only the requesting device, and then
            // lowers the notify counter by one, never below zero.
            addresses.forEach((address) -> {
                addresses.remove(address);
            });
            imageNotifyCounter.updateAndGet(counter -> counter > 0 ? counter - 1 : counter);
        } else {

            // Notify path: only a device in addresses whose imageNotifyMap entry is still true is
            // answered, and the entry is flipped to false first, so a second query from it gets no
            // answer here. Example: after sendImageNotify(A) the counter is 1 and A maps to true;
            // A's query with a matching file sets A to false, answers with the file and brings the
            // counter to 0.
            addresses.forEach((address) -> {
                if (address.equals(request.getEUI64()) && imageNotifyMap.get(request.getEUI64())) {
                    imageNotifyMap.put(request.getEUI64(), false);

                    if (mUpgradeMap.containsKey(request.getEUI64())) {
                        mUpgradeMap.remove(request.getEUI64());
                    }
                    // With no file the notify entry is dropped entirely, since the device has
                    // nothing to download.
                    if (targetOTAFile == null) {
                        imageNotifyMap.remove(request.getEUI64());
                    }
                    handleQueryNextImageRequest(request, targetOTAFile);
                    imageNotifyCounter.updateAndGet(counter -> counter > 0 ? counter - 1 : counter);
                }
            });

            // With the open path off, a device that gets no file is told NO_IMAGE_AVAILABLE
            // whenever any notify is outstanding, even if it was not the device notified. A device
            // that was not notified and has a matching file gets no reply.
            if (!allowAllUpgrades() && (imageNotifyCounter.get() > 0) && (targetOTAFile == null)) {
                handleQueryNextImageRequest(request, null);
                imageNotifyCounter.updateAndGet(counter -> counter > 0 ? counter - 1 : counter);
            }
        }
    }

    /**
     * Builds and sends the Query Next Image Response. With a file, a fresh UpgradeInformation
     * replaces any entry for the device and progress 0 is reported; without one, the response
     * carries NO_IMAGE_AVAILABLE with zeroed fields, and a finished report goes out under a random
     * UUID.
     */
    private void handleQueryNextImageRequest(RHAOTAQueryNextImageRequest request, OTAFile targetOTAFile) {
        //Build Query Next Image Response
        RHAOTAQueryNextImageResponse nextImageResponse = new RHAOTAQueryNextImageResponse();
        // Addressing is copied from the request so the reply goes back to the same node and
        // endpoint.
        nextImageResponse.setNodeId(request.getNodeId());
        nextImageResponse.setEUI64(request.getEUI64());
        nextImageResponse.setEndpoint(request.getEndpoint());

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date now = cal.getTime();
        UTCTime timestamp = new UTCTime(now);

        if (targetOTAFile == null) {
            // The device leaves the notify set because there is nothing for it to fetch.
            addresses.removeIf((address) -> address.equals(request.getEUI64()));

            LOG.info("NO OTA File Available For {}", request.getEUI64().toString());
            ZCLStatusEnum noImageStatus = new ZCLStatusEnum(ZCLStatusEnum.ConcreteZCLStatusEnum.NO_IMAGE_AVAILABLE.getCode());
            nextImageResponse.setStatus(noImageStatus);
            // Zero manufacturer code, image type, version and size accompany the
            // NO_IMAGE_AVAILABLE status.
            nextImageResponse.setManufacturerCode(new UInt16(0));
            nextImageResponse.setImageType(new UInt16(0));
            nextImageResponse.setFileVersion(new UInt32(0L));
            nextImageResponse.setImageSize(new UInt32(0L));

            offer(OTAUpgradeProgress.createOTAUpgradeProgress(timestamp, request, new ZCLStatusEnum(ZCL_STATUS_NO_IMAGE_AVAILABLE), "", UUID.randomUUID(), "", true));

            // No session was started for this device, so the server may now be idle;
            // stopEmittingProgress clears isStarted if no unaborted entry remains.
            stopEmittingProgress();
        } else {
            UpgradeInformation upgradeInformation = new UpgradeInformation(request.getEUI64(), request.getNodeId(), request.getEndpoint(), targetOTAFile);
            // Stored before the response is sent, so a block request that follows the response
            // finds this entry.
            mUpgradeMap.put(request.getEUI64(), upgradeInformation);

            nextImageResponse.setStatus(new ZCLStatusEnum(ZCL_STATUS_SUCESS));
            // The offered image is described by the file header values, rewrapped in new UInt16
            // and UInt32 objects.
            nextImageResponse.setManufacturerCode(new UInt16(targetOTAFile.getManufacturerCode().getValue()));
            nextImageResponse.setImageType(new UInt16(targetOTAFile.getImageType().getValue()));
            nextImageResponse.setFileVersion(new UInt32(targetOTAFile.getFileVersion().getValue()));
            nextImageResponse.setImageSize(new UInt32(targetOTAFile.getTotalImageSize().getValue()));

            // Starts the session report at MIN_PROGRESS, tagged with the new upgrade ID that the
            // UUID-based abort and wait methods accept.
            offer(OTAUpgradeProgress.createOTAUpgradeProgress(timestamp, request, new ZCLStatusEnum(ZCL_STATUS_SUCESS), upgradeInformation.getOTAFile().getFilename(),
                    upgradeInformation.getUpgradeID(), upgradeInformation.getFirmwareVersion(), false));
        }

        //Send the response
        mConnection.sendMessage(nextImageResponse);
    }

    /**
     * compareAndSet returns true only when isStarted was false, meaning no query has been served
     * since the server last went idle. Such a block request is aborted; the flag is set to true
     * here and may be cleared again by stopEmittingProgress inside the abort.
     */
    private void handleOTAImageBlockRequest(RHAOTAImageBlockRequest request) {
        if (isStarted.compareAndSet(false, true)) {
            //Abort Upgrade
            abortOTAUpgrade(request);
        } else if (mUpgradeMap.containsKey(request.getEUI64())) {
            // A known session serves the block, or answers with ABORT or WAIT_FOR_DATA if one of
            // those was requested.
            mUpgradeMap.get(request.getEUI64()).handleImageBlockRequest(request);
        } else {
            //Abort Upgrade
            abortOTAUpgrade(request);
        }
        // Any block request, served or aborted, ends the device's notify entry, so a later query
        // from it no longer counts as notified.
        imageNotifyMap.remove(request.getEUI64());
    }

    /**
     * Aborts OTA Upgrade process with given target device
     *
     * @param address OTA server's target device address
     * @param nodeId OTA server's target device NodeId
     * @param endpoint OTA server's target device local endpoint
     */
    public synchronized void abortUpgrade(IEEEAddress address, NodeId nodeId, UInt8 endpoint) {
        UpgradeInformation upgradeInformation = mUpgradeMap.get(address);
        if (upgradeInformation != null && upgradeInformation.getNodeId().equals(nodeId) && upgradeInformation.getEndpointID().equals(endpoint)) {
            upgradeInformation.abortProgress();
        } else {
            LOG.warn("Tried to abort device that is not performing OTA Upgrade. Address: {} NodeId: {} Endpoint: {}", address.toString(), nodeId.toString(), endpoint.toString());
        }
    }

    /**
     * Aborts OTA Upgrade process with given target device
     *
     * @param address OTA server's target device address
     */
    public synchronized void abortUpgrade(IEEEAddress address) {
        // Same deferred abort, keyed by EUI64 alone; the device learns of it on its next block
        // request.
        UpgradeInformation information = mUpgradeMap.get(address);
        if (information != null) {
            information.abortProgress();
        } else {
            LOG.warn("Tried to abort device that is not performing OTA Upgrade. Address: {}", address.toString());
        }
    }

    /**
     * Aborts OTA Upgrade process with given OTA UUID
     *
     * @param upgradeID OTA Upgrade progress UUID
     */
    public synchronized void abortUpgrade(UUID upgradeID) {
        // Upgrade IDs are random per session, so the loop stops at the first match; an unknown ID
        // is ignored without a log entry.
        for (Iterator<Map.Entry<IEEEAddress, UpgradeInformation>> it = mUpgradeMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<IEEEAddress, UpgradeInformation> entry = it.next();
            UpgradeInformation info = entry.getValue();
            if (info.getUpgradeID().equals(upgradeID)) {
                info.abortProgress();
                break;
            }
        }
    }

    /**
     * Reset data request issued for OTA Upgrade progress
     *
     * @param upgradeID OTA Upgrade progress UUID
     */
    public synchronized void resetWaitForData(UUID upgradeID) {
        // Clears a pending WAIT_FOR_DATA so the device's next block request is served with data. A
        // null ID throws; an unknown ID does nothing.
        Objects.requireNonNull(upgradeID);
        for (Iterator<Map.Entry<IEEEAddress, UpgradeInformation>> it = mUpgradeMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<IEEEAddress, UpgradeInformation> entry = it.next();
            UpgradeInformation info = entry.getValue();
            if (info.getUpgradeID().equals(upgradeID)) {
                info.resetWaitForData();
                break;
            }
        }
    }

    /**
     * Stalls OTA Upgrade progress with given OTA UUID
     *
     * @param upgradeID OTA Upgrade progress UUID
     */
    public synchronized void waitForData(UUID upgradeID,
                                         UInt32 currrentTime,
                                         UInt32 requestTime,
                                         UInt16 minimumBlockPeriod,
                                         boolean pause) {
        // The three time values are serialized into the WAIT_FOR_DATA payload, so null is rejected
        // here rather than when the device next asks for a block.
        Objects.requireNonNull(upgradeID);
        Objects.requireNonNull(currrentTime);
        Objects.requireNonNull(requestTime);
        Objects.requireNonNull(minimumBlockPeriod);

        UpgradeInformation information = null;
        for (Iterator<Map.Entry<IEEEAddress, UpgradeInformation>> it = mUpgradeMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<IEEEAddress, UpgradeInformation> entry = it.next();
            UpgradeInformation info = entry.getValue();
            if (info.getUpgradeID().equals(upgradeID)) {
                information = info;
                // Answered on the next block request: with pause false the wait is sent once, and
                // with pause true every block request gets WAIT_FOR_DATA until resetWaitForData is
                // called.
                information.setWaitForData(new WaitForDataParameter(currrentTime, requestTime, minimumBlockPeriod, pause));
                break;
            }
        }

        if (information == null) {
            LOG.info("No OTA Upgrade Information For ID: '{}'", upgradeID.toString());
        }
    }

    /**
     * Stalls OTA Upgrade progress with given target device
     *
     * @param id OTA server's target device address
     */
    public synchronized void waitForData(IEEEAddress id,
                                         UInt32 currrentTime,
                                         UInt32 requestTime,
                                         UInt16 minimumBlockPeriod,
                                         boolean pause) {
        // Same as the UUID variant, but matches the session by the device EUI64 stored in
        // UpgradeInformation, which equals its map key.
        Objects.requireNonNull(id);
        Objects.requireNonNull(currrentTime);
        Objects.requireNonNull(requestTime);
        Objects.requireNonNull(minimumBlockPeriod);

        UpgradeInformation information = null;
        for (Iterator<Map.Entry<IEEEAddress, UpgradeInformation>> it = mUpgradeMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<IEEEAddress, UpgradeInformation> entry = it.next();
            UpgradeInformation info = entry.getValue();
            if (info.getTargetDevice().equals(id)) {
                information = info;
                information.setWaitForData(new WaitForDataParameter(currrentTime, requestTime, minimumBlockPeriod, pause));
                break;
            }
        }

        if (information == null) {
            LOG.info("No OTA Upgrade Information For ID: '{}'", id.toString());
        }
    }

    /**
     * Tells the device to stop by sending an Image Block Response whose payload is the single
     * ABORT status byte, built as a raw ZCL unicast from the OTA server endpoint to the given node
     * and endpoint. If a session exists it is reported finished with ABORT and its last progress;
     * the entry itself stays in mUpgradeMap.
     */
    private void abortOTAUpgrade(IEEEAddress eui64, NodeId nodeID, UInt8 endpointID, UInt16 manufacturerCode) {
        ZCLStatusEnum abortStatus = new ZCLStatusEnum(ZCLStatusEnum.ConcreteZCLStatusEnum.ABORT.getCode());

        //Send Status Code back to client to notify them that we are aborting the process
        RHASendZCLUnicast unicast = new RHASendZCLUnicast();
        unicast.setDestinationNodeID(nodeID);
        unicast.setDestinationEndpoint(endpointID);
        unicast.setLocalEndpoint(localEndpointID);
        unicast.setClusterID(OTA.getClusterID());
        // Same options, encryption level and frame control as the WAIT_FOR_DATA unicast in
        // handleImageBlockRequest: a cluster-specific, server-to-client command that asks for no
        // default response.
        final Bitmap8 responseOption = new Bitmap8();
        responseOption.setBit(ENABLE_RECEPTION_OF_APS_ACK_BIT);
        unicast.setOptions(responseOption);
        unicast.setEncryptionLevel(new UInt8((short) 0));

        Bitmap8 frameControl = new Bitmap8();
        frameControl.setBit(CLUSTER_SPECIFIC_BIT);//Cluster specific
        frameControl.setBit(CLUSTER_SIDE_BIT);
        frameControl.setBit(DEFAULT_RESPONSE_BIT);
        unicast.setFrameControl(frameControl);

        // Reuses the Image Block Response command ID; the status byte in the payload turns the
        // response into an abort.
        unicast.setCommandID(OTA.Command.IMAGE_BLOCK_RESPONSE.getCommandID());

        OctetString os = new OctetString();
        byte[] payload = new byte[1];
        payload[0] = ZCLStatusEnum.ConcreteZCLStatusEnum.ABORT.getCode();
        os.setValue(payload);
        unicast.setPayload(os);

        mConnection.sendMessage(unicast);

        //Report the aborted progress
        UpgradeInformation upgradeInformation = mUpgradeMap.get(eui64);
        String targetOTAFileName = null;
        UUID upgradeID = null;
        String targetFirmwareVersion = null;
        if (upgradeInformation != null) {
            targetOTAFileName = upgradeInformation.getOTAFile().getFilename();
            upgradeID = upgradeInformation.getUpgradeID();
            // Last percentage reached by this session's block transfers, so the report shows how
            // far the download got before the abort.
            double progressVal = upgradeInformation.getProgressVal();
            targetFirmwareVersion = upgradeInformation.getFirmwareVersion();

            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date now = cal.getTime();
            UTCTime timestamp = new UTCTime(now);

            OTAUpgradeProgress progress = new OTAUpgradeProgress(timestamp, eui64, nodeID, endpointID, manufacturerCode, abortStatus, progressVal, targetOTAFileName, upgradeID, targetFirmwareVersion, true);
            offer(progress);
        }

        // Runs even without an entry, so an abort for an unknown device can also return the server
        // to idle.
        stopEmittingProgress();
    }

    /**
     * Abort for a block request that has no usable session: sends ABORT with the request's
     * addressing and then drops the device from the notify set.
     */
    private void abortOTAUpgrade(RHAOTAImageBlockRequest request) {
        abortOTAUpgrade(request.getEUI64(), request.getNodeId(), request.getEndpoint(), request.getManufacturerCode());
        addresses.forEach((address) -> {
            if (address.equals(request.getEUI64())) {
                addresses.remove(address);
            }
        });
    }

    /**
     * With a session, UpgradeInformation answers and the entry is removed. Without one, the device
     * still gets a reply matched to its status and a finished report under a random UUID. In both
     * cases the device's notify marks are cleared afterwards, and the server may go idle.
     */
    private void handleOTAUpgradeEndRequest(RHAOTAUpgradeEndRequest upgradeEndRequest) {
        UpgradeInformation upgradeInformation = mUpgradeMap.get(upgradeEndRequest.getEUI64());
        if (upgradeInformation != null) {
            upgradeInformation.handleUpgradeEndRequest(upgradeEndRequest);
            // Removed after the reply is sent, so stopEmittingProgress below no longer counts this
            // device.
            mUpgradeMap.remove(upgradeEndRequest.getEUI64());
        } else {
            // No upgrade in progress for this device
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date now = cal.getTime();

            // Depending on the Upgrade End Request status some device's expect a Default Response, others expect a Upgrade End Response
            if (shouldSendDefaultResponse(upgradeEndRequest)) {
                RHASendZCLUnicast response = createDefaultResponse(upgradeEndRequest.getNodeId(), upgradeEndRequest.getEndpoint(), localEndpointID, upgradeEndRequest.getManufacturerCode());
                mConnection.sendMessage(response);
            } else {
                RHAOTAUpgradeEndResponse upgradeEndResponse = new RHAOTAUpgradeEndResponse();
                upgradeEndResponse.setNodeId(upgradeEndRequest.getNodeId());
                upgradeEndResponse.setEUI64(upgradeEndRequest.getEUI64());
                upgradeEndResponse.setEndpoint(upgradeEndRequest.getEndpoint());
                upgradeEndResponse.setManufacturerCode(upgradeEndRequest.getManufacturerCode());
                upgradeEndResponse.setImageType(upgradeEndRequest.getImageType());
                upgradeEndResponse.setFileVersion(upgradeEndRequest.getFileVersion());
                upgradeEndResponse.setCurrentTime(new UTCTime(now));
                // Current time and upgrade time are both set to now, so the response gives no
                // delay before the device applies its image.
                upgradeEndResponse.setUpgradeTime(new UTCTime(now));
                mConnection.sendMessage(upgradeEndResponse);
            }

            // The request status, masked to its low byte, becomes the report status; the version
            // is rendered as dotted bytes because there is no OTAFile to take a hex version from.
            offer(OTAUpgradeProgress.createOTAUpgradeProgress(new UTCTime(now), upgradeEndRequest, new ZCLStatusEnum((byte) (upgradeEndRequest.getStatus().getValue() & 0xFF)), "", UUID.randomUUID(), getDottedFileVersion(upgradeEndRequest), true));
        }

        stopEmittingProgress();
        addresses.forEach((address) -> {
            if (address.equals(upgradeEndRequest.getEUI64())) {
                addresses.remove(address);
            }
        });
        imageNotifyMap.remove(upgradeEndRequest.getEUI64());
    }

    private String getDottedFileVersion(RHAOTAUpgradeEndRequest upgradeEndRequest) {
        byte[] fileVersion = upgradeEndRequest.getFileVersion().getBytes();

        UInt32 majorFileVersion = new UInt32();
        majorFileVersion.setValue(fileVersion[3] & 0xFF);

        UInt32 minorFileVersion = new UInt32();
        minorFileVersion.setValue(fileVersion[2] & 0xFF);

        UInt32 buildFileVersion = new UInt32();
        buildFileVersion.setValue(fileVersion[1] & 0xFF);

        UInt32 releaseCandidateFileVersion = new UInt32();
        releaseCandidateFileVersion.setValue(fileVersion[0] & 0xFF);

        return majorFileVersion.toString() + "." + minorFileVersion.toString() + "." + buildFileVersion.toString() + "." + releaseCandidateFileVersion.toString();
    }

    /**
     * isStarted goes back to false only when isStillUpgrading reports no unaborted session;
     * compareAndSet leaves it alone if it is already false.
     */
    private void stopEmittingProgress() {
        if (!isStillUpgrading()) {
            isStarted.compareAndSet(true, false);
        }
    }

    /**
     * True only if mUpgradeMap holds at least one entry that is not aborted. Example: entries for
     * A (aborted) and B (active) give true, A alone gives false, and an empty map skips the loop,
     * keeps isAllAborted true and gives false.
     */
    private synchronized boolean isStillUpgrading() {
        boolean isAllAborted = true;
        for (Iterator<Map.Entry<IEEEAddress, UpgradeInformation>> it = mUpgradeMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<IEEEAddress, UpgradeInformation> entry = it.next();
            if (!entry.getValue().isAborted()) {
                isAllAborted = false;
                break;
            }
        }

        if (isAllAborted) {
            return false;
        }

        return !mUpgradeMap.isEmpty();
    }

    private void handleError(RHAError error) {
    }

    /**
     * Duplicate detection relies on OTAFile.equals.
     */
    private boolean isOTAFileExist(OTAFile file) {
        return mOTAFiles.contains(file);
    }

    /**
     * Allows client to add OTA files to {@link com.telnoren.otaupgrade.OTAServerHandler}
     *
     * @param newFile OTA File to add
     *
     * @return res True - succeeded, False fail
     */
    public synchronized boolean addOTAFile(OTAFile newFile) {
        // Null is rejected with an exception; a file equal to one already registered is not added,
        // and false is returned.
        Objects.requireNonNull(newFile, "OTAFile must not be null");
        if (!isOTAFileExist(newFile)) {
            return mOTAFiles.add(newFile);
        } else {
            return false;
        }
    }

    /**
     * Allows client to remove OTA files from {@link com.telnoren.otaupgrade.OTAServerHandler}. Once
     * file is removed, all on-going progress with the file will be aborted and
     * will not be able to be resumed.
     *
     * @param file OTA File to remove
     *
     * @return res True - succeeded, False fail
     */
    public synchronized boolean removeOTAFile(OTAFile file) {
        Objects.requireNonNull(file, "OTAFile must not be null");
        // Sessions that use this exact file instance, compared with ==, are flagged aborted, and
        // each of those devices receives ABORT on its next block request. The list removal below
        // uses equals instead.
        for (Iterator<Map.Entry<IEEEAddress, UpgradeInformation>> it = mUpgradeMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<IEEEAddress, UpgradeInformation> entry = it.next();
            if (entry.getValue().getOTAFile() == file) {
                entry.getValue().abortProgress();
            }
        }
        // Returns false if no equal file was registered; matching sessions were flagged either
        // way.
        return mOTAFiles.remove(file);
    }

    /**
     * Gets all OTA files that added for OTA Upgrade use
     *
     * @return OTA Files
     */
    public synchronized List<OTAFile> getOTAFiles() {
        // Read-only wrapper around the live list, not a copy: files added or removed later show
        // through it.
        return Collections.unmodifiableList(mOTAFiles);
    }

    /**
     * A file fits only if it is not device-specific (header bit 1), its manufacturer code and
     * image type equal the request's, the device's hardware version lies in the file's range when
     * both sides carry one, and its version differs in a direction the policy allows. Example:
     * file 0x00000105 against device 0x00000104 fits when upgrades are allowed; against 0x00000105
     * it never fits, because equal versions are rejected.
     */
    private boolean isCorrectOTAFile(OTAFile otaFile, RHAOTAQueryNextImageRequest nextImageRequest) {
        if (isBitSet(otaFile.getHeaderFieldControl().getValue(), DEVICE_SPECIFIC_FILE_LOCATION)) {
            return false;
        }
        if (!otaFile.getManufacturerCode().equals(nextImageRequest.getManufacturerCode())) {
            return false;
        }
        if (!otaFile.getImageType().equals(nextImageRequest.getImageType())) {
            return false;
        }
        // The range applies only when request field control bit 0 marks a hardware version as
        // present and the file header has its hardware version bit set; otherwise hardware is not
        // considered. Both bounds are inclusive.
        if (isBitSet(nextImageRequest.getFieldControl().getValue(), 0) && isBitSet(otaFile.getHeaderFieldControl().getValue(), HARDWARE_VERSION_LOCATION)) {
            int hardwareVersion = nextImageRequest.getHardwareVersion().getValue();
            if ((hardwareVersion > otaFile.getMaxHardwareVersion().getValue())
                    || (hardwareVersion < otaFile.getMinHardwareVersion().getValue())) {
                return false;
            }
        }
        long otaFileVersion = otaFile.getFileVersion().getValue();
        long nextImageFileVersion = nextImageRequest.getFileVersion().getValue();
        if ((otaFileVersion > nextImageFileVersion) && allowUpgrade()) {
            return true;
        } else if ((otaFileVersion < nextImageFileVersion) && allowDowngrade()) {
            return true;
        }
        return false;
    }

    private boolean isBitSet(int bitmap, int location) {
        return SerialUtil.isBitSet(bitmap, location);
    }

    private OTAFile getCorrectOTAFileForNextImageRequest(RHAOTAQueryNextImageRequest request) {
        List<OTAFile> files;
        synchronized (this) {
            // The list is copied under the monitor so the filter runs without holding it; the
            // parallel stream's worker threads call the synchronized policy getters and would
            // otherwise wait on a monitor held by this thread.
            files = new ArrayList<>(mOTAFiles);
        }
        // findFirst on the ordered stream returns the earliest registered matching file even
        // though filtering runs in parallel; null when none matches.
        return files.stream().parallel().filter((file) -> isCorrectOTAFile(file, request)).findFirst().orElse(null);
    }

    /**
     * Sets if the {@link com.telnoren.otaupgrade.OTAServerHandler} will
     * allow upgrades. If this is set to false then no files will be upgrades,
     * even if there is an OTA File for it.
     *
     * @param allow if Upgrade are allowed, false if not
     */
    public synchronized void setAllowUpgrade(boolean allow) {
        // Read by isCorrectOTAFile on the next query; sessions already in mUpgradeMap keep the
        // file they were given.
        mAllowUpgrade = allow;
    }

    private synchronized boolean allowUpgrade() {
        return mAllowUpgrade;
    }

    /**
     * Sets if the {@link com.telnoren.otaupgrade.OTAServerHandler} will
     * allow downgrades. If this is set to false then no files will be
     * downgrades, even if there is an OTA File for it.
     *
     * @param allow if Downgrades are allowed, false if not
     */
    public synchronized void setAllowDowngrade(boolean allow) {
        // Takes effect on the next file selection; active sessions continue with their file.
        mAllowDowngrade = allow;
    }

    private synchronized boolean allowDowngrade() {
        return mAllowDowngrade;
    }

    /**
     * Sets if the {@link com.telnoren.otaupgrade.OTAServerHandler} will
     * answer Query Next Image requests from devices that were not sent an
     * Image Notify.
     *
     * @param allow if All Upgrade are allowed, false if not
     */
    public synchronized void setAllowAllUpgrades(boolean allow) {
        // Read when a query arrives, to choose between the open path and the notify path in
        // handleOTAQueryNextImageRequest.
        mAllowAllUpgrades = allow;
    }

    private synchronized boolean allowAllUpgrades() {
        return mAllowAllUpgrades;
    }

    /*
     * Other Section
     */
    private void offer(OTAUpgradeProgress progress) {
        // Single point where progress reports leave the handler.
        triggerOTAServerListeners(progress);
    }

    /**
     * Sends an ImageNotify command to the end device. The fields included in
     * the payload depend on the payload type.
     *
     * @param nodeId NodeId of the target Zigbee 3.0 device
     * @param address EUI64 of the target Zigbee 3.0 device
     * @param endpointID endpoint included in the notification
     * @param payloadType 0 sends the query jitter, 1 adds the manufacturer
     * code, 2 adds the image type and 3 adds the new file version
     * @param queryJitter query jitter included in the payload
     * @param manufacturerCode manufacturer code, included for payload types 1 to 3
     * @param fileVersion file version, included for payload type 3
     */
    public void sendImageNotify(NodeId nodeId, IEEEAddress address, UInt8 endpointID, UInt8 payloadType,
                                UInt8 queryJitter, UInt16 manufacturerCode, UInt32 fileVersion) {
        // Marks the device before sending: the counter goes up, the device joins addresses, and
        // its notify entry is set to true unless an entry exists already, in which case a false
        // entry from an earlier answered query stays false.
        imageNotifyCounter.getAndIncrement();
        addresses.add(address);
        imageNotifyMap.putIfAbsent(address, true);
        // The image type sent for payload types 2 and 3 is always 0.
        UInt16 imageType = new UInt16(0);
        try {
            // Payload layout: node ID, EUI64, endpoint, payload type and query jitter, followed by
            // the optional fields that the payload type selects; unknown types send the base
            // fields only.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(nodeId.getBytes());
            bos.write(address.getBytes());
            bos.write(endpointID.getBytes());
            bos.write(payloadType.getBytes());
            bos.write(queryJitter.getBytes());

            short val = payloadType.getValue();
            switch (val) {
                case QUERY_JITTER:
                    break;
                case QUERY_JITTER_MANUFACTURER_CODE:
                    bos.write(manufacturerCode.getBytes());
                    break;
                case QUERY_JITTER_MANUFACTURER_CODE_IMAGE_TYPE:
                    bos.write(manufacturerCode.getBytes());
                    bos.write(imageType.getBytes());
                    break;
                case QUERY_JITTER_MANUFACTURER_CODE_IMAGE_TYPE_FILE_VERSION:
                    bos.write(manufacturerCode.getBytes());
                    bos.write(imageType.getBytes());
                    bos.write(fileVersion.getBytes());
                    break;
                default:
                    break;
            }

            byte[] payload = bos.toByteArray();
            // Sent as an RHAUndefined frame with the byte values shown and the connection's next
            // sequence number.
            RHAUndefined imageNotify = new RHAUndefined((byte) -80, (byte) 0, mConnection.getNextSequenceNumber(), payload);
            mConnection.sendMessage(imageNotify);
            bos.close();

            // One daemon Timer per notify, so pending timeouts do not keep the JVM alive; the
            // cancel inside the task ends its thread after the single run.
            Timer imageNotifyTimeout = new Timer("imageNotifyTimeout", true);
            imageNotifyTimeout.schedule(new TimerTask() {
                @Override
                public void run() {
                    // After 5 seconds the device's marks are cleared and the counter drops by one,
                    // unless it is already zero. The timer clears the marks for this address
                    // whatever happened since, including marks set by a later notify to the same
                    // device.
                    if (addresses.remove(address)) {
                        LOG.debug("Removed " + address + " from addresses array.");
                    }
                    if (imageNotifyMap.containsKey(address)) {
                        imageNotifyMap.remove(address);
                    }
                    imageNotifyCounter.updateAndGet(counter -> counter > 0 ? counter - 1 : counter);
                    imageNotifyTimeout.cancel();
                }
            }, IMAGE_NOTIFY_TIMEOUT);

        } catch (IOException ex) {
            // Logged only; no exception reaches the caller.
            LOG.error("Error While Sending Image Notification", ex);
        }
    }

    /*
     * Utility Classes
     */
    private class UpgradeInformation {

        /**
         * Random per session; identifies this upgrade in progress reports and in the UUID-based
         * public methods.
         */
        private final UUID upgradeID;
        private final IEEEAddress targetDevice;
        private final NodeId nodeId;
        private final UInt8 endpointID;
        private final OTAFile targetOTAFile;
        /**
         * Set by the public abort methods and by removeOTAFile; checked on each block request and
         * at Upgrade End.
         */
        private boolean isAbortUpgrade = false;
        /**
         * Non-null while a WAIT_FOR_DATA answer is pending for the next block request.
         */
        private WaitForDataParameter waitForDataParameter = null;
        /**
         * Percentage reached after the last block sent; set to 100 on a successful Upgrade End and
         * carried into abort reports.
         */
        private double progressVal = 0;

        /**
         * A new upgrade ID is generated each time, so a repeated query from the same device starts
         * a session with a different ID.
         */
        public UpgradeInformation(IEEEAddress targetDevice, NodeId nodeId, UInt8 endpointId, OTAFile otaFile) {
            this.targetDevice = targetDevice;
            this.nodeId = nodeId;
            this.endpointID = endpointId;
            this.targetOTAFile = otaFile;
            this.upgradeID = UUID.randomUUID();
        }

        public IEEEAddress getTargetDevice() {
            return targetDevice;
        }

        public NodeId getNodeId() {
            return nodeId;
        }

        public UInt8 getEndpointID() {
            return endpointID;
        }

        public OTAFile getOTAFile() {
            return targetOTAFile;
        }

        public double getProgressVal() {
            return progressVal;
        }

        public boolean isAborted() {
            return isAbortUpgrade;
        }

        public void setWaitForData(WaitForDataParameter parameter) {
            this.waitForDataParameter = parameter;
        }

        public void resetWaitForData() {
            this.waitForDataParameter = null;
        }

        public void abortProgress() {
            isAbortUpgrade = true;
        }

        public UUID getUpgradeID() {
            return upgradeID;
        }

        /**
         * Hex string from the file header, used as the firmware version in progress reports.
         */
        public String getFirmwareVersion() {
            return targetOTAFile.getFileVersionInHexString();
        }

        /**
         * Serves one block request. An abort flag wins over a pending wait, which wins over data:
         * abort sends ABORT, a wait sends WAIT_FOR_DATA, and otherwise up to 50 bytes of the image
         * at the requested offset are sent and progress is reported.
         */
        public void handleImageBlockRequest(RHAOTAImageBlockRequest request) {
            // The device is downloading now, so it leaves the notify set.
            addresses.removeIf((address) -> address.equals(request.getEUI64()));
            if (isAbortUpgrade) {
                // Reports ABORT with this session's progress; the entry remains, so every later
                // block request is answered with ABORT again.
                OTAServerHandler.this.abortOTAUpgrade(targetDevice, nodeId, endpointID, targetOTAFile.getManufacturerCode());
                return;
            } else if (waitForDataParameter != null) {
                RHASendZCLUnicast unicast = new RHASendZCLUnicast();
                unicast.setDestinationNodeID(nodeId);
                unicast.setDestinationEndpoint(endpointID);
                unicast.setLocalEndpoint(localEndpointID);
                unicast.setClusterID(OTA.getClusterID());
                final Bitmap8 responseOption = new Bitmap8();
                responseOption.setBit(ENABLE_RECEPTION_OF_APS_ACK_BIT);
                unicast.setOptions(responseOption);
                unicast.setEncryptionLevel(new UInt8((short) 0));

                Bitmap8 frameControl = new Bitmap8();
                frameControl.setBit(CLUSTER_SPECIFIC_BIT);//Cluster specific
                frameControl.setBit(CLUSTER_SIDE_BIT);
                frameControl.setBit(DEFAULT_RESPONSE_BIT);
                unicast.setFrameControl(frameControl);

                unicast.setCommandID(OTA.Command.IMAGE_BLOCK_RESPONSE.getCommandID());

                // Eleven bytes: one status byte, the 4-byte current time, the 4-byte request time
                // and the 2-byte minimum block period, copied in that order.
                byte[] payload = new byte[11];
                int index = 0;

                payload[index++] = ZCLStatusEnum.ConcreteZCLStatusEnum.WAIT_FOR_DATA.getCode();

                byte[] ba = waitForDataParameter.getCurrentTime().getBytes();
                System.arraycopy(ba, 0, payload, index, ba.length);
                index += ba.length;

                ba = waitForDataParameter.getRequestTime().getBytes();
                System.arraycopy(ba, 0, payload, index, ba.length);
                index += ba.length;

                ba = waitForDataParameter.getMinimumBlockPeriod().getBytes();
                System.arraycopy(ba, 0, payload, index, ba.length);
                index += ba.length;

                OctetString os = new OctetString();
                os.setValue(payload);
                unicast.setPayload(os);
                mConnection.sendMessage(unicast);

                // Without pause the wait is answered once and the next block request gets data;
                // with pause it repeats until resetWaitForData.
                if (!waitForDataParameter.pause) {
                    waitForDataParameter = null;
                }

                return;
            }

            //Write out the data and send back the response
            short size = request.getMaximumDataSize().getValue();
            // Block size is the smaller of the device's maximum and BLOCK_SIZE. Example: a maximum
            // of 64 gives 50, and a maximum of 40 gives 40.
            if (size > BLOCK_SIZE) {
                size = BLOCK_SIZE;
            }

            UInt32 imageBlockFileOffset = request.getFileOffset();

            // An offset beyond the image end aborts through the outer handler, which also removes
            // the device from addresses. An offset equal to the total size passes and yields an
            // empty block.
            if (imageBlockFileOffset.getValue() < 0
                    || imageBlockFileOffset.getValue() > targetOTAFile.getTotalImageSize().getValue()) {
                OTAServerHandler.this.abortOTAUpgrade(request);
                return;
            }

            // Trims the last block to the bytes left. Example: a 120-byte image, offset 100 and
            // size 50 give 20 bytes, and progress (100 + 20) / 120 * 100 = 100.
            if ((imageBlockFileOffset.getValue() + size) > targetOTAFile.getTotalImageSize().getValue()) {
                size = (short) (targetOTAFile.getTotalImageSize().getValue() - imageBlockFileOffset.getValue());
            }

            byte[] block = new byte[size];
            // Reads from the file contents at the offset; the contents must hold at least
            // getTotalImageSize bytes, or arraycopy throws.
            System.arraycopy(targetOTAFile.getOTAFileContents(), (int) (imageBlockFileOffset.getValue()), block, 0, size);

            RHAOTAImageBlockResponse imageBlockResponse = new RHAOTAImageBlockResponse();
            imageBlockResponse.setNodeId(request.getNodeId());
            imageBlockResponse.setEUI64(request.getEUI64());
            imageBlockResponse.setEndpoint(request.getEndpoint());
            imageBlockResponse.setStatus(new ZCLStatusEnum(ZCL_STATUS_SUCESS));
            // Manufacturer code, image type, version and offset are echoed from the request, not
            // taken from the file header.
            imageBlockResponse.setManufacturerCode(request.getManufacturerCode());
            imageBlockResponse.setImageType(request.getImageType());
            imageBlockResponse.setFileOffset(request.getFileOffset());
            imageBlockResponse.setFileVersion(request.getFileVersion());

            OctetString otaData = new OctetString();
            otaData.setValue(block);
            imageBlockResponse.setData(otaData);

            mConnection.sendMessage(imageBlockResponse);

            // Percentage covered after this block, from the offset plus the bytes sent. Example:
            // offset 0 and 40 bytes of a 120-byte image give 33.3.
            double progress = ((double) imageBlockFileOffset.getValue() + size) / (double) targetOTAFile.getTotalImageSize().getValue();
            progress *= 100;
            progressVal = progress;

            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date now = cal.getTime();
            offer(OTAUpgradeProgress.createOTAUpgradeProgress(new UTCTime(now), request, new ZCLStatusEnum(ZCL_STATUS_SUCESS), progress, targetOTAFile.getFilename(), upgradeID, targetOTAFile.getFileVersionInHexString(), false));
        }

        /**
         * Answers Upgrade End for this session. Only an unaborted session whose device reports
         * SUCCESS counts as success and sets progress to 100; otherwise the request status is kept
         * and the reply type follows shouldSendDefaultResponse. An aborted session sends its reply
         * but reports no progress.
         */
        public void handleUpgradeEndRequest(RHAOTAUpgradeEndRequest upgradeEndRequest) {
            RHAOTAUpgradeEndResponse upgradeEndResponse = new RHAOTAUpgradeEndResponse();
            upgradeEndResponse.setNodeId(upgradeEndRequest.getNodeId());
            upgradeEndResponse.setEUI64(upgradeEndRequest.getEUI64());
            upgradeEndResponse.setEndpoint(upgradeEndRequest.getEndpoint());
            upgradeEndResponse.setManufacturerCode(upgradeEndRequest.getManufacturerCode());
            upgradeEndResponse.setImageType(upgradeEndRequest.getImageType());
            upgradeEndResponse.setFileVersion(upgradeEndRequest.getFileVersion());

            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date now = cal.getTime();

            upgradeEndResponse.setCurrentTime(new UTCTime(now));
            upgradeEndResponse.setUpgradeTime(new UTCTime(now));
            ZCLStatusEnum successStatus = new ZCLStatusEnum(ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.getCode());
            // The status value is masked to its low byte so it compares with the one-byte SUCCESS
            // code.
            ZCLStatusEnum requestStatus = new ZCLStatusEnum((byte) (upgradeEndRequest.getStatus().getValue() & 0xFF));

            boolean shouldSendDefaultResponse = false;
            ZCLStatusEnum status;
            if (!isAbortUpgrade && requestStatus.equals(successStatus)) {
                status = successStatus;
                progressVal = 100;
            } else {
                // Depending on the Upgrade End Request status some device's expect a Default Response, others expect a Upgrade End Response
                shouldSendDefaultResponse = shouldSendDefaultResponse(upgradeEndRequest);
                status = requestStatus;
            }

            if (shouldSendDefaultResponse) {
                // Addressed with this session's node and endpoint rather than the request's.
                RHASendZCLUnicast unicast = createDefaultResponse(this.nodeId, this.endpointID, localEndpointID, upgradeEndRequest.getManufacturerCode());
                mConnection.sendMessage(unicast);
            } else {
                mConnection.sendMessage(upgradeEndResponse);
            }

            if (!isAbortUpgrade) {
                // The end report carries MAX_PROGRESS and isDone true, even when the device
                // reported a failure.
                offer(OTAUpgradeProgress.createOTAUpgradeProgress(new UTCTime(now), upgradeEndRequest, status, this.getOTAFile().getFilename(), upgradeID, this.getOTAFile().getFileVersionInHexString(), true));
            }
        }
    }

    // This method will create the Default Response, which we may need to send to the client during the OTA Upgrade
    private RHASendZCLUnicast createDefaultResponse(NodeId destinationNodeID, UInt8 destinationEndpointID, UInt8 localEndpointID, UInt16 manufacturerCode) {
        RHASendZCLUnicast unicast = new RHASendZCLUnicast();
        unicast.setDestinationNodeID(destinationNodeID);
        unicast.setDestinationEndpoint(destinationEndpointID);
        unicast.setLocalEndpoint(localEndpointID);
        unicast.setClusterID(OTA.getClusterID());
        // No options bitmap is set here, unlike the ABORT and WAIT_FOR_DATA unicasts.
        unicast.setEncryptionLevel(new UInt8((short) 0));

        Bitmap8 frameControl = new Bitmap8();
        frameControl.setBit(CLUSTER_SIDE_BIT);
        frameControl.setBit(DEFAULT_RESPONSE_BIT);
        unicast.setFrameControl(frameControl);

        unicast.setManufacturerCode(manufacturerCode);

        unicast.setCommandID(ZigBee.ZCLGeneralCommand.DEFAULT_RESPONSE.getCommandID());

        OctetString os = new OctetString();
        byte[] payload = new byte[2];
        payload[0] = OTA.Command.UPGRADE_END_REQUEST.getID();
        payload[1] = ZCL_STATUS_SUCESS;
        os.setValue(payload);
        unicast.setPayload(os);
        return unicast;
    }

    /**
     * The progress of the OTA upgrade
     */
    public static class OTAUpgradeProgress {

        private final IEEEAddress targetEUI64;
        private final NodeId targetNodeID;
        private final UInt8 targetEndpoint;
        private final UInt16 manufacturerCode;
        private final ZCLStatusEnum status;
        /**
         * The only mutable field; the constructor stores any value, while setProgress clamps it to
         * 0..100.
         */
        private double currentProgress;
        private final String otaFileName;
        private final UUID upgradeID;
        private final boolean isDownloadDone;
        private final String otaFirmwareVersion;
        private final UTCTime timestamp;

        /**
         * Lowest possible progress value
         */
        public static final double MIN_PROGRESS = 0;

        /**
         * Highest possible progress value
         */
        public static final double MAX_PROGRESS = 100;

        /*
         * OTA Upgrade Construction Section
         */
        public static OTAUpgradeProgress createOTAUpgradeProgress(UTCTime timestamp,
                                                                  RHAOTAQueryNextImageRequest request,
                                                                  ZCLStatusEnum status,
                                                                  String otaFileName,
                                                                  UUID upgradeID,
                                                                  String otaFirmwareVersion,
                                                                  boolean isDone) {
            // Query reports always start at MIN_PROGRESS.
            return new OTAUpgradeProgress(timestamp, request.getEUI64(), request.getNodeId(), request.getEndpoint(), request.getManufacturerCode(), status, MIN_PROGRESS, otaFileName, upgradeID, otaFirmwareVersion, isDone);
        }

        public static OTAUpgradeProgress createOTAUpgradeProgress(UTCTime timestamp,
                                                                  RHAOTAImageBlockRequest request,
                                                                  ZCLStatusEnum status,
                                                                  double progressVal,
                                                                  String otaFileName,
                                                                  UUID upgradeID,
                                                                  String otaFirmwareVersion,
                                                                  boolean isDone) {
            return new OTAUpgradeProgress(timestamp, request.getEUI64(), request.getNodeId(), request.getEndpoint(), request.getManufacturerCode(), status, progressVal, otaFileName, upgradeID, otaFirmwareVersion, isDone);
        }

        public static OTAUpgradeProgress createOTAUpgradeProgress(UTCTime timestamp,
                                                                  RHAOTAUpgradeEndRequest request,
                                                                  ZCLStatusEnum status,
                                                                  String otaFileName,
                                                                  UUID upgradeId,
                                                                  String otaFirmwareVersion,
                                                                  boolean isDone) {
            // End reports always carry MAX_PROGRESS, whatever the status.
            return new OTAUpgradeProgress(timestamp, request.getEUI64(), request.getNodeId(), request.getEndpoint(), request.getManufacturerCode(), status, MAX_PROGRESS, otaFileName, upgradeId, otaFirmwareVersion, isDone);
        }

        public OTAUpgradeProgress createOTAUpgradeProgress(RHAError error) {
            return null;
        }

        /**
         * Stores values as given; progress is not clamped here.
         */
        public OTAUpgradeProgress(UTCTime timestamp,
                                  IEEEAddress targetEUI64,
                                  NodeId targetNodeID,
                                  UInt8 targetEndpoint,
                                  UInt16 manufacturerCode,
                                  ZCLStatusEnum status,
                                  double currentProgress,
                                  String otaFileName,
                                  UUID upgradeID,
                                  String otaFirmwareVersion,
                                  boolean isDone) {
            this.targetEUI64 = targetEUI64;
            this.targetNodeID = targetNodeID;
            this.targetEndpoint = targetEndpoint;
            this.manufacturerCode = manufacturerCode;
            this.status = status;
            this.currentProgress = currentProgress;
            this.otaFileName = otaFileName;
            this.upgradeID = upgradeID;
            this.isDownloadDone = isDone;
            this.otaFirmwareVersion = otaFirmwareVersion;
            this.timestamp = timestamp;
        }

        /**
         * Gets the EUI64 address of the target device
         *
         * @return {@link IEEEAddress} of target device
         */
        public IEEEAddress getEUI64() {
            return targetEUI64;
        }

        /**
         * Gets the {@link NodeId} of the target device
         *
         * @return {@link NodeId} of target device
         */
        public NodeId getNodeId() {
            return targetNodeID;
        }

        /**
         * Gets target device's endpoint
         *
         * @return endpoint of target device
         */
        public UInt8 getEndpoint() {
            return targetEndpoint;
        }

        /**
         * Gets the manufacturer code of the OTA File
         *
         * @return the manufacturer code
         */
        public UInt16 getManufacturerCode() {
            return manufacturerCode;
        }

        /**
         * Sets the percentage numeric value of the current progress of the download
         *
         * @param progress 0-100, where 100 == done
         */
        public void setProgress(double progress) {
            // Clamps into MIN_PROGRESS..MAX_PROGRESS. Example: 120 becomes 100 and -5 becomes 0.
            if (progress < MIN_PROGRESS) {
                this.currentProgress = MIN_PROGRESS;
            } else if (progress > MAX_PROGRESS) {
                this.currentProgress = MAX_PROGRESS;
            } else {
                this.currentProgress = progress;
            }
        }

        /**
         * Gets percentage numeric value of the current progress of the download
         *
         * @return percentage of file download, which is in the range 0-100, 100
         * == done
         */
        public double getProgress() {
            return currentProgress;
        }

        /**
         * Gets the status of the OTA upgrade
         * <br>SUCCESS the device was successfully upgraded.
         * <br>ABORT there was an issue with the downloaded file
         * <br>REQUIRE_MODE_IMAGE there is not enough room for the upgrade image
         * <br>NO_IMAGE_AVAILABLE there is no ota upgrade image for that device
         * <br>INVALID_IMAGE the downloaded device is not the correct file for
         * the specified device.
         *
         * @return the state of the OTA upgrade
         */
        public ZCLStatusEnum getStatus() {
            return status;
        }

        /**
         * Gets the OTA File name (Usually "filename.ota)
         *
         * @return OTA File's file name
         */
        public String getOTAFileName() {
            return otaFileName;
        }

        /**
         * The session ID from UpgradeInformation, or a one-off random UUID for reports that have
         * no session, such as NO_IMAGE_AVAILABLE or an Upgrade End from an unknown device.
         */
        public UUID getUpgradeID() {
            return upgradeID;
        }

        /**
         * Will indicate if the download to the target device is finished
         *
         * @return true if the file was downloaded otherwise false
         */
        public boolean isDone() {
            // True for NO_IMAGE_AVAILABLE, abort and Upgrade End reports; false for the query
            // start and block reports.
            return isDownloadDone;
        }

        /**
         * Returns the OTA Firmware version in hex string format
         *
         * @return firmware version
         */
        public String getOtaFirmwareVersion() {
            return otaFirmwareVersion;
        }

        /**
         * Gets the time stamp of the current progress update
         *
         * @return time stamp
         */
        public UTCTime getTimeStamp() {
            return timestamp;
        }
    }

    /**
     * Values for one WAIT_FOR_DATA reply; UpgradeInformation reads pause directly to decide
     * whether the parameter survives the reply.
     */
    private static class WaitForDataParameter {

        private final UInt32 currentTime;
        private final UInt32 requestTime;
        private final UInt16 minimumBlockPeriod;
        private final boolean pause;

        public WaitForDataParameter(UInt32 currentTime, UInt32 requestTime, UInt16 minimumBlockPeriod, boolean pause) {
            this.currentTime = currentTime;
            this.requestTime = requestTime;
            this.minimumBlockPeriod = minimumBlockPeriod;
            this.pause = pause;
        }

        public UInt32 getCurrentTime() {
            return currentTime;
        }

        public UInt32 getRequestTime() {
            return requestTime;
        }

        public UInt16 getMinimumBlockPeriod() {
            return minimumBlockPeriod;
        }
    }

    /**
     * Maps the device's Upgrade End status to the reply type: INVALID_IMAGE, REQUIRE_MODE_IMAGE
     * and ABORT get a Default Response. A status code with no ConcreteZCLStatusEnum constant
     * yields null and falls back to an Upgrade End Response.
     */
    private boolean shouldSendDefaultResponse(RHAOTAUpgradeEndRequest request) {
        // Depending on the Upgrade End Request status some device's expect a Default Response, others expect a Upgrade End Response
        ZCLStatusEnum.ConcreteZCLStatusEnum requestStatus = ZCLStatusEnum.ConcreteZCLStatusEnum.get((byte) (request.getStatus().getValue() & 0xFF));
        if (requestStatus == null) {
            return false;
        }
        switch (requestStatus) {
            case INVALID_IMAGE:
            case REQUIRE_MODE_IMAGE:
            case ABORT:
                return true;
            default:
                return false;
        }
    }
}
