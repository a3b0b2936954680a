/*
 * Uploads OTA images to the connected module through GatewayClient.upgradeFirmware, then checks
 * the final status, the last progress event, the error given to the consumer and the bytes the
 * module installed. With the per-class lifecycle, one StandInGateway serves all tests: connect
 * runs once and first asserts that serial ACK is on, and close ends it. Each upgrade call rewrites
 * the same temp file and replaces the done and error futures, so the assertions that follow see
 * only that run.
 */
package com.telnoren.gatewayapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnoren.gatewayapi.entity.UpgradeStatus;
import com.telnoren.gatewayapi.event.ResultConsumer;
import com.telnoren.gatewayapi.event.UpgradeProgress;
import com.telnoren.stub.LocalBootloader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Firmware uploads through GatewayClient to the module stand-in, with serial ACK on as the client
 * sets it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FirmwareUploadTest {

    @TempDir
    Path folder;
    private StandInGateway gateway;
    /**
     * Completed by the first progress event that reports completion.
     */
    private CompletableFuture<UpgradeProgress> done;
    /**
     * Completed with the throwable passed to the consumer's error side; the failure tests read its
     * message.
     */
    private CompletableFuture<Throwable> error;

    @BeforeAll
    void connect() throws Exception {
        gateway = new StandInGateway("");
        assertTrue(gateway.gw.isSerialAckEnabled(gateway.connection).get());
    }

    @AfterAll
    void close() {
        gateway.close();
    }

    /** An OTA file of this size for this manufacturer: its header, then zeros. */
    static byte[] image(int manufacturer, int size) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // Written little-endian from offset 0: four identifier bytes, 0x0100, header length 56, a
        // zero field, then the manufacturer at offset 10. putInt(52, size) writes the total size
        // at absolute offset 52 without moving the position. For size 5000 the array is 5000
        // bytes, and every byte from 56 on is zero.
        b.put(new byte[] {0x1E, (byte) 0xF1, (byte) 0xEE, 0x0B}).putShort((short) 0x0100).putShort((short) 56);
        b.putShort((short) 0).putShort((short) manufacturer).putInt(52, size);
        return b.array();
    }

    private UpgradeStatus upgrade(byte[] image, boolean abort) throws Exception {
        Path file = Files.write(folder.resolve("module.ota"), image);
        AtomicInteger progressEvents = new AtomicInteger();
        done = new CompletableFuture<>();
        error = new CompletableFuture<>();
        // The returned future gives only the final UpgradeStatus, within 30 seconds; progress and
        // errors arrive through the consumer.
        return gateway.gw.upgradeFirmware(gateway.connection, file.toFile(), ResultConsumer.createResultConsumer(p -> {
            if (p.isComplete()) {
                done.complete(p);
            } else if (progressEvents.incrementAndGet() == 1 && abort) {
                gateway.gw.abortUpgrade(gateway.connection);
            }
        }, error::complete)).get(30, TimeUnit.SECONDS);
    }

    @Test
    void validImageReachesHundredPercentAndSuccess() throws Exception {
        byte[] image = image(LocalBootloader.MANUFACTURER_CODE, 5000);
        assertEquals(UpgradeStatus.SUCCESS, upgrade(image, false));
        assertEquals(100, done.get(10, TimeUnit.SECONDS).getProgress());
        // The whole file, header included, must match what the module's bootloader kept.
        assertArrayEquals(image, gateway.standIn.module().bootloader.installed);
    }

    @Test
    void imageOfAnotherManufacturerEndsWithTheModulesError() throws Exception {
        // A manufacturer code one above the one LocalBootloader expects ends FAILED, and the error
        // text carries the module's bootload error.
        assertEquals(UpgradeStatus.FAILED, upgrade(image(LocalBootloader.MANUFACTURER_CODE + 1, 5000), false));
        assertTrue(error.get(10, TimeUnit.SECONDS).getMessage().contains("Local Bootload Error"));
    }

    @Test
    void abortMidWayEndsCancelled() throws Exception {
        // At 100000 bytes the upload is still running when the first progress event asks for the
        // abort; the failure is reported as "Cancelled".
        assertEquals(UpgradeStatus.FAILED, upgrade(image(LocalBootloader.MANUFACTURER_CODE, 100000), true));
        assertTrue(error.get(10, TimeUnit.SECONDS).getMessage().contains("Cancelled"));
    }
}
