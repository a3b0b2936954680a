/*
 * Each test opens its own StandInGateway in try-with-resources and compares the client's answers
 * with the module's own state. get bounds every future at 20 seconds, networkUp asserts that the
 * formed network is up, and panId formats the module's short PAN ID for comparison with
 * NetworkInformation.id. The tests cover a second client on a module that is already set up, a
 * port that cannot open, permit-join, dissolve and form, the library's channel, PAN and security
 * calls, and raw frames with their sequence numbers.
 */
package com.telnoren.gatewayapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnoren.gatewayapi.event.device.DeviceEvent;
import com.telnoren.gatewayapi.exception.GatewayConnectionException;
import com.telnoren.rapidconnectdevice.zigbee.NetworkSecurityPolicyInfo;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAAddEndpoint;
import com.telnoren.serial.types.ExtendedPanId;
import com.telnoren.serial.types.PanId;
import com.telnoren.serial.types.StatusEnum.ConcreteStatusEnum;
import com.telnoren.stub.Module;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/** Start-up, the network commands and the library's network calls, against the module stand-in. */
class NetworkTest {

    private static <T> T get(CompletableFuture<T> future) throws Exception {
        // A call that never completes fails with TimeoutException after 20 seconds rather than
        // blocking the test.
        return future.get(20, TimeUnit.SECONDS);
    }

    private static NetworkInformation networkUp(StandInGateway s) throws Exception {
        NetworkInformation info = s.networkUp();
        assertEquals(NetworkStatus.NETWORK_UP, info.status);
        return info;
    }

    private static String panId(Module module) {
        // Prefixes "0x" and upper-cases the PAN ID text so it compares equal to the id the client
        // reports.
        return "0x" + module.networkStatus().getShortPANID().toString().toUpperCase();
    }

    /**
     * Builds the serial library's Boolean type, not java.lang.Boolean, as the security-policy call
     * takes it.
     */
    private static com.telnoren.serial.types.Boolean bool(boolean value) {
        com.telnoren.serial.types.Boolean b = new com.telnoren.serial.types.Boolean();
        b.setValue(value);
        return b;
    }

    @Test
    void startConfiguresAndFormsAndASecondStartLeavesTheModuleAlone() throws Exception {
        AtomicInteger endpointsWritten = new AtomicInteger();
        try (StandInGateway s = new StandInGateway("")) {
            Module module = s.standIn.module();
            NetworkInformation info = networkUp(s);
            assertTrue(module.networkUp());
            assertEquals(panId(module), info.id);
            assertEquals(1, s.gw.getGatewayDevices().size());
            // After the first client shuts down, the module keeps its network, so the second
            // client must find the same PAN ID.
            assertTrue(s.gw.shutdown());

            // Counting starts here, so only endpoints written by the second client's start-up
            // count; the test expects none.
            module.on(RHAAddEndpoint.class, f -> endpointsWritten.incrementAndGet());
            List<DeviceEvent> first = new CopyOnWriteArrayList<>();
            List<DeviceEvent> second = new CopyOnWriteArrayList<>();
            GatewayClient again = new GatewayClientBuilder().addConnectionInfo(s.connection)
                    .addDeviceEventHandler(first::add).addDeviceEventHandler(second::add).build();
            try {
                assertEquals(info.id, get(again.getNetworkInfo(s.connection)).id);
                // Waits up to 5 seconds for the first event, then half a second more so that late
                // events or endpoint writes would still show.
                for (int i = 0; i < 50 && first.isEmpty(); i++) {
                    Thread.sleep(100);
                }
                Thread.sleep(500);
                assertEquals(0, endpointsWritten.get());
                assertEquals(1, first.size());
                assertEquals(first, second);
            } finally {
                again.shutdown();
            }
        }
    }

    @Test
    void aPortThatCannotBeOpenedFailsTheStart() {
        ConnectionInfo none = new ConnectionInfo(ConnectionInfo.ConnectionType.ZIGBEE_UART, "/nonexistent/tty");
        // The constructor throws GatewayConnectionException when the serial port cannot be opened,
        // instead of returning a client.
        assertThrows(GatewayConnectionException.class, () -> new GatewayClient(none, e -> { }));
    }

    @Test
    void permitJoinCloseLeaveAndFormShowTheModulesNetwork() throws Exception {
        try (StandInGateway s = new StandInGateway("")) {
            Module module = s.standIn.module();
            NetworkInformation formed = networkUp(s);
            // A duration of 30 opens joining, shown both in the status and in the module's
            // permit-join time; 0 closes it and the status goes back to NETWORK_UP.
            assertEquals(NetworkStatus.NETWORK_OPEN, get(s.gw.scanForDevices(s.connection, 30)).status);
            assertTrue(module.permitJoinTime() > 0);
            assertEquals(NetworkStatus.NETWORK_OPEN, get(s.gw.getNetworkInfo(s.connection)).status);
            assertEquals(NetworkStatus.NETWORK_UP, get(s.gw.scanForDevices(s.connection, 0)).status);
            assertEquals(0, module.permitJoinTime());
            assertEquals(NetworkStatus.NETWORK_UP, get(s.gw.getNetworkInfo(s.connection)).status);

            // Once dissolved, the id reads 0xFFFF and the module reports no network.
            NetworkInformation left = get(s.gw.dissolveNetwork(s.connection));
            assertEquals(NetworkStatus.NETWORK_DOWN, left.status);
            assertEquals("0xFFFF", left.id);
            assertFalse(module.networkUp());

            NetworkInformation again = get(s.gw.createNetwork(s.connection));
            assertEquals(NetworkStatus.NETWORK_UP, again.status);
            assertEquals(panId(module), again.id);
            // The newly formed network gets a PAN ID that differs from the first one.
            assertNotEquals(formed.id, again.id);
        }
    }

    @Test
    void libraryNetworkCallsReachTheModule() throws Exception {
        try (StandInGateway s = new StandInGateway("")) {
            Module module = s.standIn.module();
            ConnectionInfo c = s.connection;
            networkUp(s);
            // steerNetwork opens joining on the module for more than 170 seconds.
            assertEquals(NetworkStatus.NETWORK_OPEN, get(s.gw.steerNetwork(c)).status);
            assertTrue(module.permitJoinTime() > 170);

            get(s.gw.dissolveNetwork(c));
            // PAN bytes {0x34, 0x12} are little-endian and give 0x1234; extended PAN bytes 1 to 8
            // come out as 0x0807060504030201, last byte first.
            NetworkInformation info = get(s.gw.createNetwork(c, List.of(25), new PanId(new byte[] {0x34, 0x12}),
                    new ExtendedPanId(new byte[] {1, 2, 3, 4, 5, 6, 7, 8})));
            assertEquals(25, info.channel);
            assertEquals(25, module.networkStatus().getChannel().getValue());
            assertEquals("0x1234", info.id);
            assertEquals("0x0807060504030201", info.extendedPanId);
            get(s.gw.dissolveNetwork(c));
            // With channels 20 and 22 allowed, the network forms on 20.
            assertEquals(20, get(s.gw.createNetwork(c, List.of(20, 22))).channel);

            // Join by install code on, key exchange off; both the write's answer and a later read
            // must show these values.
            NetworkSecurityPolicyInfo written = get(s.gw.writeNetworkSecurityPolicy(c, bool(true), bool(false)));
            assertTrue(written.getJoinByInstallCode().getValue());
            NetworkSecurityPolicyInfo read = get(s.gw.readNetworkSecurityPolicy(c));
            assertTrue(read.getJoinByInstallCode().getValue());
            assertFalse(read.getKeyExchange().getValue());

            // A 16-byte install code and its CRC, given without a length byte.
            assertEquals(ConcreteStatusEnum.SUCCESS.getCode(),
                    get(s.gw.addInstallCode(c, "83FED3407A939723A5C639B26916D505C3B5", "0011223344556677")).getCode());
            // A 4-byte code is refused with a status other than SUCCESS.
            assertNotEquals(ConcreteStatusEnum.SUCCESS.getCode(), get(s.gw.addInstallCode(c, "83FED340", "0011223344556677")).getCode());
            assertEquals(ConcreteStatusEnum.SUCCESS.getCode(), get(s.gw.clearInstallCodes(c)).getCode());
        }
    }

    @Test
    void sentFrameAndItsAnswerReachTheFrameListeners() throws Exception {
        try (StandInGateway s = new StandInGateway("")) {
            List<ZigBeeFrame> sent = new CopyOnWriteArrayList<>();
            List<ZigBeeFrame> received = new CopyOnWriteArrayList<>();
            // Both registrations must return true.
            assertTrue(s.gw.registerSendZigBeeMessageListener(s.connection, sent::add));
            assertTrue(s.gw.registerReceivedZigBeeMessageListener(s.connection, received::add));
            // Module info request (0x55/0x02), answered by the module info response (0x55/0x82).
            s.gw.sendFrame(s.connection, new ZigBeeFrame((byte) 0x55, (byte) 0x02, new byte[0], (byte) 0x42));
            for (int i = 0; i < 50 && received.stream().noneMatch(f -> f.getSecondaryHeader() == (byte) 0x82 && f.getFrameSequence() == 0x42); i++) {
                Thread.sleep(100);
            }
            assertTrue(sent.stream().anyMatch(f -> f.getSecondaryHeader() == 0x02 && f.getFrameSequence() == 0x42));
            ZigBeeFrame answer = received.stream().filter(f -> f.getSecondaryHeader() == (byte) 0x82 && f.getFrameSequence() == 0x42).findFirst().orElseThrow();
            // The payload begins with the module's EUI64.
            for (int i = 0; i < 8; i++) {
                // Compares byte by byte against the module's EUI64.
                assertEquals(s.standIn.module().local.eui64[i], answer.getPayload().get(i));
            }
            // Network status requests (0x13/0x08), built without a frame sequence number, each get
            // their own, so that each pairs with its own answer. The listeners run on the client's
            // executor, a little after the send.
            networkUp(s);
            // Only frames sent from here on count, and the network status requests among them must
            // have at least two distinct sequence numbers.
            int before = sent.size();
            get(s.gw.getNetworkInfo(s.connection));
            get(s.gw.getNetworkInfo(s.connection));
            Supplier<Long> requests = () -> sent.stream().skip(before)
                    .filter(f -> f.getPrimaryHeader() == 0x13 && f.getSecondaryHeader() == 0x08).map(ZigBeeFrame::getFrameSequence).distinct().count();
            // Allows up to 2 seconds for the listener tasks to catch up.
            for (int i = 0; i < 20 && requests.get() < 2; i++) {
                Thread.sleep(100);
            }
            // A listener task of networkUp's own requests may still come after "before".
            assertTrue(requests.get() >= 2, requests.get().toString());
        }
    }
}
