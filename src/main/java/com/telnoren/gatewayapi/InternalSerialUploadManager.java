package com.telnoren.gatewayapi;

import com.telnoren.dialogues.DialogueManager;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.events.EventSupplierInfo;
import com.telnoren.gatewayapi.entity.UpgradeStatus;
import com.telnoren.gatewayapi.event.ResultConsumer;
import com.telnoren.gatewayapi.event.UpgradeProgress;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectconnections.serial.ComPortManager;
import com.telnoren.rotarrandevicemodel.ConnectedParent;
import com.telnoren.serial.types.UTCTime;
import com.telnoren.serialupgrade.SerialUploadBuilder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool to upload firmware to ZigBee modules connected serially to the gateway.
 * This class wraps SerialUploadBuilder and DialogueManager.
 *
 */
final class InternalSerialUploadManager {

    private final SerialUploadBuilder manager;
    private final DialogueManager dialogueManager;
    private final ComPortManager comPortManager;
    /**
     * Caches scan results per ConnectionInfo so a com port is scanned only once. Entries are only
     * added here, never removed.
     */
    private final Map<ConnectionInfo, EventSupplierInfo> connectionMap;
    /**
     * An entry here marks a TCP connection. The map reference is held, not copied, so the owner's
     * later changes are seen here.
     */
    private final Map<ConnectionInfo, ConnectedParent> connectedParentMap;
    private final Executor clientExecutor;
    /**
     * Holds each upload's record from submission until its dialogue future completes, so
     * abortUpgrade can find it. There is one entry per connection, and a newer upload replaces the
     * older one.
     */
    private final Map<ConnectionInfo, SerialUploadBuilder.UploadRecord> currentUpgradeRecords;

    private Logger LOG = LoggerFactory.getLogger(this.getClass());

    /**
     * Create an InternalSerialUploadManager
     *
     * @param dialogueManager     the DialogueManager that will process submitted Serial Upload Dialogue Records
     * @param comPortManager      the ComPortManager to retrieve local information about a specified ConnectonInfo
     * @param connectedParentMap  a Map associating connectionInfo to its ConnectedParent information
     * @param clientExecutor The Executor used to communicate with the registered callbacks
     *
     */
    InternalSerialUploadManager(DialogueManager dialogueManager, ComPortManager comPortManager, Map<ConnectionInfo, ConnectedParent> connectedParentMap, Executor clientExecutor) {
        this.dialogueManager = dialogueManager;
        this.manager = new SerialUploadBuilder();
        this.comPortManager = comPortManager;
        this.connectionMap = new HashMap<>();
        this.clientExecutor = clientExecutor;
        this.connectedParentMap = connectedParentMap;
        currentUpgradeRecords = new ConcurrentHashMap<>();
    }

    CompletableFuture<UpgradeStatus> uploadFirmware(ConnectionInfo connectionInfo,
                                                    File serialUpgradeFile,
                                                    ResultConsumer<UpgradeProgress> callback) {
        // Tags every progress event of this one upload so the client can tell concurrent uploads
        // apart.
        final UUID uuid = UUID.randomUUID();

        if (connectionInfo == null) {
            throw new IllegalArgumentException("Connection Info Cannot Be Null");
        }
        if (serialUpgradeFile == null) {
            throw new IllegalArgumentException("Serial Upgrade File Cannot Be Null");
        }

        LOG.info("Attempting to upload {} to {}", serialUpgradeFile.getName(), connectionInfo.getValue());

        // Opening the file is inside the try, so a missing or unreadable file gives a failed
        // future instead of a thrown IOException. The stream is closed as soon as this method
        // returns.
        try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(serialUpgradeFile))) {
            Optional<DeviceConnection> deviceConnection = getDeviceConnection(connectionInfo);
            // With no connection the future fails and the callback is never called.
            if (!deviceConnection.isPresent()) {
                CompletableFuture<UpgradeStatus> completableFuture = new CompletableFuture<>();
                completableFuture.completeExceptionally(new Throwable(
                    "Cannot Find Device Connection Information For " + connectionInfo.getValue()
                ));

                return completableFuture;
            } else {

                // Every callback call goes through queueCommand, so client code runs on
                // clientExecutor rather than on the upload's thread.
                SerialUploadBuilder.UploadRecord record = manager.upload(
                    evt -> queueCommand(() -> {
                        // The timestamp is taken when the queued task runs, not when the progress
                        // event fired.
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        Date now = cal.getTime();

                        UTCTime timestamp = new UTCTime(now);

                        // This event is sent on every progress event that occurs during an upgrade.
                        callback.accept(new UpgradeProgress(
                            uuid,
                            (Integer) evt.getNewValue(),
                            false,
                            serialUpgradeFile.getName(),
                            "",
                            timestamp.getValue().getTime()
                        ));
                    }),
                    deviceConnection.get(),
                    dataInputStream,
                    true,
                    uploadRecord -> {
                        // A non-null error status wins over any status value. Only SUCCESS reports
                        // progress with the finished flag true; CANCELLED and every other status
                        // go to onError.
                        if (uploadRecord.errorStatus != null) {
                            queueCommand(() -> callback.onError(new Throwable("Error Upgrading Module: " + uploadRecord.errorStatus.toString())));
                        } else {
                            LOG.debug("Upload Record Status For File {} Uploading To {} : {}", serialUpgradeFile.getName(), connectionInfo.getValue(), uploadRecord.status.toString());

                            switch (uploadRecord.status) {
                                case SUCCESS:
                                    queueCommand(() -> {
                                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                        Date now = cal.getTime();

                                        UTCTime timestamp = new UTCTime(now);

                                        callback.accept(new UpgradeProgress(
                                            uuid,
                                            uploadRecord.fileProgress,
                                            true,
                                            serialUpgradeFile.getName(),
                                            "",
                                            timestamp.getValue().getTime()
                                        ));
                                    });
                                    break;
                                case CANCELLED:
                                    queueCommand(() -> callback.onError(new Throwable("Serial Upload Error, Cancelled Serial Upload")));
                                    break;
                                default:
                                    queueCommand(() -> callback.onError(new Throwable("Serial Upload Error, Failed Serial Upload")));
                                    break;
                            }
                        }
                    }
                );
                // A null record means the upload never started. The callback gets an error, while
                // the returned future still completes normally with FAILED.
                if (record == null) {
                    LOG.warn("Failed To Upload {} to {}. Upload Process Did Not Run", serialUpgradeFile.getName(), connectionInfo.getValue());
                    queueCommand(() -> callback.onError(new Throwable(
                        "Failed To Perform Serial Upload On Connection '" + connectionInfo.getValue() + "' using file '" + serialUpgradeFile.getName() + "'")
                    ));
                    return CompletableFuture.completedFuture(UpgradeStatus.FAILED);
                } else {
                    // Registered before submitting so an abort can reach the upload while it runs.
                    currentUpgradeRecords.put(connectionInfo, record);
                    LOG.info("Uploading {} to {}", serialUpgradeFile.getName(), connectionInfo.getValue());
                    return dialogueManager.submit(record).handle((result, error) -> {
                            // Removed on every outcome, before the result is mapped, unless a
                            // newer upload has replaced it.
                            currentUpgradeRecords.remove(connectionInfo, record);

                            if (error != null) {
                                // Rethrown so the returned future completes exceptionally with the
                                // original cause.
                                throw new CompletionException(error);
                            } else if (result.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                                return UpgradeStatus.SUCCESS;
                            } else {
                                // A finished dialogue with any status other than SUCCESS completes
                                // normally with FAILED.
                                LOG.error("Serial Upload \"{}\" Status \"{}\"", result.id, result.status.toString());
                                return UpgradeStatus.FAILED;
                            }
                        }
                    );

                }
            }
        } catch (IOException e) {
            // Only file errors land here, and the callback is not notified.
            CompletableFuture<UpgradeStatus> completableFuture = new CompletableFuture<>();
            completableFuture.completeExceptionally(e);
            return completableFuture;
        }
    }

    /**
     * Returns true only when an abort was sent: an upload is registered, its connection resolves
     * and its EUI64 is known. The record stays registered until the upload's future completes.
     */
    boolean abortUpgrade(ConnectionInfo connectionInfo) {
        if (connectionInfo == null) {
            throw new IllegalArgumentException("Connection Info Cannot Be Null When Trying To Abort An Upgrade.");
        }

        SerialUploadBuilder.UploadRecord uploadRecord = currentUpgradeRecords.get(connectionInfo);
        if (uploadRecord != null) {
            Optional<DeviceConnection> connection = getDeviceConnection(connectionInfo);
            if(connection.isPresent()){

                if(uploadRecord.eui64 != null){
                    // Any spaces in the hex form are stripped, so the bytes join into one unbroken
                    // hex string.
                    String eui64 = SerialUtil.toHexString(uploadRecord.eui64.getValue()).replace(" ", "");
                    LOG.debug("Sending an abort to '{}' from connection '{}'", eui64, connectionInfo.getValue());
                    manager.abortUpload(uploadRecord, connection.get(), eui64);
                    return true;
                } else {
                    LOG.info("Abort Failed, EUI64 Not Present");
                }

            } else {
                LOG.debug("DeviceConnection For Connection '{}'", connectionInfo.getValue());
            }

        } else {
            LOG.info("Connection '{}' Is Currently Not Running An Upgrade. Failed To Abort", connectionInfo.getValue());
        }
        return false;
    }

    /**
     * Sends a message to the gateway asking if it supports Serial ACK
     * @param connectionInfo the connection to query
     * @return a CompletableFuture containing a boolean true if Serial ACK is supported and false otherwise
     */
    CompletableFuture<Boolean> isSerialAckEnabled(ConnectionInfo connectionInfo) {
        Optional<DeviceConnection> deviceConnection = getDeviceConnection(connectionInfo);
        if (deviceConnection.isPresent()) {
            // The completion listener only logs; the answer is read from the submitted future
            // below.
            SerialUploadBuilder.SerialACKRecord serialACKRecord = manager.getSerialACKConfig(
                deviceConnection.get(),
                (dialogueRecord) -> {
                    LOG.trace("Finished Dialogue '{}' with Status '{}'", dialogueRecord.id, dialogueRecord.status.toString());
                }
            );
            return dialogueManager.submit(serialACKRecord).handle((dialogueRecord, error) -> {
                if (error != null) {
                    throw new CompletionException(error);
                } else if (dialogueRecord.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                    return dialogueRecord.isSerialAckEnabled();
                } else {
                    // A dialogue that ends without SUCCESS is reported as false rather than as an
                    // error.
                    return false;
                }
            });
        } else {
            // When no connection is found, the future fails instead of the method throwing.
            CompletableFuture<Boolean> completableFuture = new CompletableFuture<>();
            completableFuture.completeExceptionally(new Throwable(String.format("Could Not Establish Connection To %s", connectionInfo.getValue())));
            return completableFuture;
        }
    }

    /**
     * Add a command to a queue of interface commands to be executed serially in a special thread.
     *
     * @param runnable to be queued.
     */
    private void queueCommand(Runnable runnable) {
        try {
            // A rejected task is logged and dropped. Its callback is then skipped and the caller
            // sees no exception.
            clientExecutor.execute(runnable);
        } catch (final RejectedExecutionException ex) {
            LOG.error("Unable to submit task", ex);
        }
    }

    /**
     * Returns the device connection for a connectionInfo, whether it be a tcp one or a serial one.
     *
     *
     * @param connectionInfo for which a DeviceConnection is required
     * @return an Optional containing the DeviceConnection, empty if none is found
     */
    private Optional<DeviceConnection> getDeviceConnection(ConnectionInfo connectionInfo) {
        // if the connection is a tcp connection, return the local device connection
        ConnectedParent connectedParent = connectedParentMap.get(connectionInfo);
        // A ConnectedParent entry takes precedence, and only without one is the serial scan used.
        // The serial event supplier must be a DeviceConnection or the cast throws.
        if (connectedParent == null) {
            // otherwise it is a serial connection and return the associated device connection, if any
            return getDeviceConnectionInfo(connectionInfo).map(deviceConnectionInfo -> (DeviceConnection) deviceConnectionInfo.eventSupplier);
        } else {
            return Optional.of(connectedParent.localDevice.connection);
        }
    }

    /**
     * Get the DeviceConnectionInfo for a specified connectionInfo associated with a comport
     *
     * @param connectionInfo the connection info associated with the requested DeviceConnectionInfo
     * @return an Optional containing the DeviceConnectionInfo if one exists associated with connectionInfo, empty otherwise
     */
    private Optional<DeviceConnectionInfo> getDeviceConnectionInfo(ConnectionInfo connectionInfo) {
        // see if we already have eui64 information for these connection info
        EventSupplierInfo eventSupplierInfo = connectionMap.get(connectionInfo);
        // Scans only on a cache miss. future.get() blocks the calling thread, with no timeout,
        // until the scan ends.
        if (eventSupplierInfo == null) {
            // we dont already have event info, so we need to complete the Future and add the returned information to the map.
            Future<EventSupplierInfo> future = comPortManager.scanConnection(connectionInfo.getValue());
            try {
                eventSupplierInfo = future.get();
                if (eventSupplierInfo != null) {
                    // Only successful scans are cached, so a failed scan is retried on the next
                    // call.
                    connectionMap.put(connectionInfo, eventSupplierInfo);
                    return Optional.ofNullable(comPortManager.getPort(eventSupplierInfo.eui64));
                } else {
                    LOG.error("Failed To Get Event Supplier Information For '{}'", connectionInfo.getValue());
                }
            } catch (InterruptedException e) {
                LOG.error(String.format("Failed to get Event Supplier Information for %s", connectionInfo.getValue()), e);
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                LOG.error(String.format("Failed to get Event Supplier Information for %s", connectionInfo.getValue()), e);
            }
            return Optional.empty();
        } else {
            // getPort may return null, which gives an empty Optional even for a cached entry.
            return Optional.ofNullable(comPortManager.getPort(eventSupplierInfo.eui64));
        }
    }
}
