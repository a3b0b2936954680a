/*
 * Scans serial ports one at a time on a single named worker thread and identifies the module
 * behind each port. A scan reuses or creates the port's RhaSerial, acquires access, registers a
 * temporary listener for the module info response, and sends the request. It then waits up to
 * MODULE_INFO_TIMEOUT_MS and records the resulting DeviceConnectionInfo under the module's EUI64.
 * The listener is removed and access is released on every path after a successful acquire.
 * Connections are kept per port name until shutdown closes them all.
 */
package com.telnoren.rapidconnectconnections.serial;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telnoren.dialogues.events.EventSupplierInfo;
import com.telnoren.dialogues.events.MMBEventListener;
import com.telnoren.dialogues.exceptions.EventSupplierException;
import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import com.telnoren.serial.rha.utility.RHAModuleInfoRequest;
import com.telnoren.serial.rha.utility.RHAModuleInfoResponse;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens one RhaSerial per port and identifies the module behind it by its module info.
 */
public class ComPortManager {

    private static final int MODULE_INFO_TIMEOUT_MS = 3000;

    private final Logger LOG = LoggerFactory.getLogger(getClass());
    private final ExecutorService executor;
    private final Map<String, RhaSerial> connections = new ConcurrentHashMap<>();
    private final Map<String, DeviceConnectionInfo> infoByEui64 = new ConcurrentHashMap<>();

    public ComPortManager(String name) {
        // With a single thread, scans submitted together run in submit order and never overlap.
        executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat(name + "-%d").build());
    }

    /**
     * The future yields the module's connection info, or null when the port cannot be opened or
     * nothing answers the module info request.
     */
    public Future<EventSupplierInfo> scanConnection(String port) {
        // scan catches its failures and returns null, so the future completes normally with null
        // rather than exceptionally.
        return CompletableFuture.supplyAsync(() -> scan(port), executor);
    }

    public DeviceConnectionInfo getPort(String eui64) {
        return infoByEui64.get(eui64);
    }

    public boolean shutdown() {
        connections.values().forEach(RhaSerial::close);
        connections.clear();
        executor.shutdownNow();
        return true;
    }

    private EventSupplierInfo scan(String port) {
        // A second scan of the same port reuses the RhaSerial already in the map.
        RhaSerial connection = connections.computeIfAbsent(port, RhaSerial::new);
        try {
            connection.acquireAccess();
        } catch (EventSupplierException e) {
            LOG.error("Could not open port {}", port, e);
            return null;
        }
        CompletableFuture<RHAModuleInfoResponse> response = new CompletableFuture<>();
        // Only the first response completes the future; later calls to complete have no effect.
        MMBEventListener listener = obj -> response.complete((RHAModuleInfoResponse) obj.eventObj);
        connection.addReceiveMessageListener(RHAModuleInfoResponse.class, listener);
        try {
            RHAModuleInfoRequest request = new RHAModuleInfoRequest();
            // The sequence is set here, so sendMessage keeps it instead of assigning another.
            request.setFrameSequence(connection.getNextSequenceNumber());
            connection.sendMessage(request);
            // A timeout throws TimeoutException, which the general catch below turns into null.
            RHAModuleInfoResponse info = response.get(MODULE_INFO_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            String eui64 = info.getEUI64().toString();
            DeviceConnectionInfo connectionInfo = new DeviceConnectionInfo(info, port, eui64,
                    DeviceConnectionInfo.UNKNOWN, DeviceConnectionInfo.UNKNOWN, connection);
            infoByEui64.put(eui64, connectionInfo);
            return connectionInfo;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared when it threw.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            LOG.error("No module info from port {}", port, e);
            return null;
        } finally {
            // Removing the listener stops a late response from another scan completing this
            // finished future.
            connection.removeReceiveMessageListener(listener);
            try {
                connection.releaseAccess();
            } catch (EventSupplierException e) {
                LOG.error("Could not release port {}", port, e);
            }
        }
    }
}
