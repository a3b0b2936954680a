/*
 * Tests RhaSerial and ComPortManager over a pair of linked pseudo-terminals created by a socat
 * process. FarEnd plays the module: it writes frames to its end and parses the bytes that arrive
 * into a queue that next() consumes. Opening a connection needs two threads: the connection's
 * acquireAccess waits for the serial ACK state reply, and the test thread sends that reply from
 * the far end. The tests cover frames in both directions, resending when acknowledgements are
 * enabled, and module discovery with both an answer and silence.
 */
package com.telnoren.rapidconnectconnections.serial;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;
import com.telnoren.dialogues.events.EventSupplierInfo;
import com.telnoren.dialogues.events.MMBEventObject;
import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import com.telnoren.serial.IFrame;
import com.telnoren.serial.ISerialDelegate;
import com.telnoren.serial.MMBParser;
import com.telnoren.serial.ParserResult;
import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.rha.utility.RHAModuleInfoRequest;
import com.telnoren.serial.rha.utility.RHAModuleInfoResponse;
import com.telnoren.serial.rha.utility.RHASerialACKConfigRequest;
import com.telnoren.serial.rha.utility.RHASerialACKConfigResponse;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.SerialAckConfigEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * RhaSerial on one end of a pseudo-terminal pair made by socat; the test is the module on the other.
 */
class RhaSerialTest {

    /**
     * Sent by the far end in module info responses and expected back unchanged.
     */
    private static final byte[] EUI64 = {1, 2, 3, 4, 5, 6, 7, 8};

    static class FarEnd implements ISerialDelegate, AutoCloseable {
        final Path folder = Files.createTempDirectory("pty");
        /**
         * socat links two pseudo-terminals under the names host and module. raw and echo=0 pass
         * the bytes through unchanged and without echo.
         */
        final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + folder.resolve("host"),
                "pty,raw,echo=0,link=" + folder.resolve("module")).start();
        final BlockingQueue<ARHAFrame> frames = new LinkedBlockingQueue<>();
        /**
         * Parsed frames come back to this object through receiveMessage().
         */
        final MMBParser parser = new MMBParser(this, 300);
        final SerialPort port;

        FarEnd() throws Exception {
            // socat creates the links after it starts, so the constructor waits up to 250 × 20 ms,
            // about 5 s.
            for (int i = 0; i < 250 && !Files.exists(folder.resolve("module")); i++) {
                Thread.sleep(20);
            }
            port = SerialPort.getCommPort(folder.resolve("module").toString());
            // Semi-blocking reads return after 100 ms even with no data, so next() can check its
            // deadline.
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
            assertTrue(port.openPort());
        }

        String hostPort() {
            return folder.resolve("host").toString();
        }

        void send(ARHAFrame frame) {
            byte[] bytes = frame.getBytes();
            port.writeBytes(bytes, bytes.length);
        }

        /**
         * The next frame of the type read from the port, skipping others; null after 5 s.
         */
        <T extends ARHAFrame> T next(Class<T> type) {
            // Queued frames are used first, and the port is read only when the queue is empty.
            // Frames of other types are dropped, not requeued. A readBytes result of -1 is passed
            // on as length 0.
            byte[] buffer = new byte[256];
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                ARHAFrame frame = frames.poll();
                if (frame == null) {
                    parser.parse(buffer, Math.max(0, port.readBytes(buffer, buffer.length)));
                } else if (type.isInstance(frame)) {
                    return type.cast(frame);
                }
            }
            return null;
        }

        /**
         * Answers the serial ACK state request the connection sends when it opens.
         */
        void answerAckState(boolean enabled) {
            // The reply echoes the frame sequence of the request, and enabled is sent as 1,
            // disabled as 0.
            RHASerialACKConfigResponse response = new RHASerialACKConfigResponse();
            response.setSerialConfig(new SerialAckConfigEnum((byte) (enabled ? 1 : 0)));
            response.setFrameSequence(next(RHASerialACKConfigRequest.class).getFrameSequence());
            send(response);
        }

        @Override
        public void receiveMessage(IFrame frame) {
            frames.add((ARHAFrame) frame);
        }

        /**
         * Bytes that fail to parse are ignored, and next() keeps reading until its deadline.
         */
        @Override
        public void onParseFailure(byte[] bytes, ParserResult parserResult) {
        }

        @Override
        public void close() {
            // The port is closed before socat is stopped.
            port.closePort();
            socat.destroy();
        }
    }

    private static RhaSerial open(FarEnd far, boolean ack) throws Exception {
        RhaSerial serial = new RhaSerial(far.hostPort());
        // acquireAccess blocks until the ACK state reply arrives, so it runs on another thread
        // while the far end answers. Its checked exception is wrapped so that it can leave the
        // lambda.
        CompletableFuture<Void> access = CompletableFuture.runAsync(() -> {
            try {
                serial.acquireAccess();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        far.answerAckState(ack);
        // The 5 s bound also rethrows any failure of acquireAccess.
        access.get(5, TimeUnit.SECONDS);
        return serial;
    }

    @Test
    void framesArriveFromTheFarEndAndGoOutWhole() throws Exception {
        try (FarEnd far = new FarEnd()) {
            // With acknowledgements off, frames are not retried.
            RhaSerial serial = open(far, false);
            BlockingQueue<MMBEventObject<?>> received = new LinkedBlockingQueue<>();
            serial.addReceiveMessageListener(RHAModuleInfoResponse.class, received::add);
            RHAModuleInfoResponse info = new RHAModuleInfoResponse();
            info.setEUI64(new IEEEAddress(EUI64));
            far.send(info);
            assertArrayEquals(EUI64, ((RHAModuleInfoResponse) received.poll(5, TimeUnit.SECONDS).eventObj).getEUI64().getValue());

            RHAModuleInfoRequest request = new RHAModuleInfoRequest();
            request.setFrameSequence((byte) 9);
            serial.sendMessage(request);
            // The whole byte sequences are compared, so the frame sequence 9 and the framing
            // survive the trip.
            assertArrayEquals(request.getBytes(), far.next(RHAModuleInfoRequest.class).getBytes());
            serial.releaseAccess();
            // Releasing access leaves the connection closed.
            assertEquals(false, serial.isConnected());
        }
    }

    @Test
    void unacknowledgedFrameIsSentThreeTimesThenReported() throws Exception {
        try (FarEnd far = new FarEnd()) {
            // With acknowledgements on and a far end that never acknowledges, the same frame,
            // sequence 5, must arrive three times, and then the send error listener must fire
            // within 3 s.
            RhaSerial serial = open(far, true);
            CountDownLatch reported = new CountDownLatch(1);
            serial.setSendErrorListener(reported::countDown);
            RHAModuleInfoRequest request = new RHAModuleInfoRequest();
            request.setFrameSequence((byte) 5);
            serial.sendMessage(request);
            for (int i = 0; i < 3; i++) {
                assertEquals((byte) 5, far.next(RHAModuleInfoRequest.class).getFrameSequence());
            }
            assertTrue(reported.await(3, TimeUnit.SECONDS));
            serial.releaseAccess();
        }
    }

    @Test
    void scanConnectionIdentifiesTheModuleOrYieldsNull() throws Exception {
        ComPortManager manager = new ComPortManager("test");
        try (FarEnd far = new FarEnd()) {
            // A scan first asks for the ACK state and then sends a module info request. The answer
            // echoes that request's frame sequence so that the scan accepts it.
            Future<EventSupplierInfo> scan = manager.scanConnection(far.hostPort());
            far.answerAckState(false);
            RHAModuleInfoResponse response = new RHAModuleInfoResponse();
            response.setEUI64(new IEEEAddress(EUI64));
            response.setFrameSequence(far.next(RHAModuleInfoRequest.class).getFrameSequence());
            far.send(response);
            DeviceConnectionInfo info = (DeviceConnectionInfo) scan.get(10, TimeUnit.SECONDS);
            assertEquals(response.getEUI64().toString(), info.eui64);
            // The found connection is registered in the manager under its EUI-64 text.
            assertSame(info, manager.getPort(info.eui64));

            // Now nothing answers on the port.
            assertNull(manager.scanConnection(far.hostPort()).get(10, TimeUnit.SECONDS));
        } finally {
            // The manager is shut down in finally, even when the test fails.
            manager.shutdown();
        }
    }
}
