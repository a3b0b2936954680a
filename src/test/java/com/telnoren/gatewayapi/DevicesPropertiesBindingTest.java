package com.telnoren.gatewayapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.Parameter;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.gatewayapi.event.device.DeviceEventStatus;
import com.telnoren.serial.rha.diagnostics.RHALatencyRequest;
import com.telnoren.serial.rha.zclmessages.RHASendZCLUnicast;
import com.telnoren.stub.RemoteDevice;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * GatewayClient against the stand-in: devices, properties, reporting
 * and binding. The thermostat leaves in the devices test; the others use the light.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class DevicesPropertiesBindingTest {

    private static final int LEVEL = 0x0008, ON_OFF = 0x0006;
    private static StandInGateway gateway;
    private static String gatewayId;

    @BeforeAll
    static void join() throws Exception {
        gateway = new StandInGateway("light,thermostat,iaszone");
        gateway.join("light", "thermostat", "iaszone");
        gatewayId = gateway.gw.getGatewayDevices().iterator().next().getID();
    }

    @AfterAll
    static void close() {
        gateway.close();
    }

    private static RemoteDevice remote(String kind) {
        return gateway.remote(kind);
    }

    private static Device device(String kind) {
        return gateway.device(kind);
    }

    @Test
    void devicesJoinAnswerPingAndLeave() throws Exception {
        // The gateway's own combined interface is announced but is no device of getDevices (command d).
        assertEquals(4, gateway.events.stream().filter(e -> e.getStatus() == DeviceEventStatus.DEVICE_ADDED).count());
        assertTrue(gateway.gw.getDevices().stream().noneMatch(d -> d.getID().equals(gatewayId)));
        assertEquals("Combined Interface", gateway.gw.getDevice(gatewayId).getDeviceType().getType());
        assertEquals(1, gateway.gw.getDevices(d -> d.getDeviceType().getType().equalsIgnoreCase("thermostat")).size());
        Device thermostat = device("thermostat");
        assertEquals(gatewayId, thermostat.getConnectedGatewayId().get());
        // Back to back: each request has a frame sequence number of its own, so that a reply to one
        // cannot pass for the next one's.
        List<Byte> sequences = new CopyOnWriteArrayList<>();
        RHALatencyRequest request = new RHALatencyRequest();
        gateway.gw.registerSendZigBeeMessageListener(gateway.connection, f -> {
            if (f.getPrimaryHeader() == request.primaryHeader && f.getSecondaryHeader() == request.secondaryHeader) {
                sequences.add(f.getFrameSequence());
            }
        });
        for (int i = 0; i < 3; i++) {
            gateway.gw.getDevice(gatewayId).ping().get(5, TimeUnit.SECONDS);
            String latency = thermostat.ping().get(5, TimeUnit.SECONDS);
            assertEquals(remote("thermostat").lqi, JsonParser.parseString(latency).getAsJsonObject().get("lastHopLQI").getAsInt(), latency);
        }
        // The frame listeners run as tasks on the client's executor, which may still be busy with the joins.
        // A reply that comes while its request still waits for the ack reports that send once more.
        for (int i = 0; i < 100 && sequences.stream().distinct().count() < 6; i++) {
            Thread.sleep(100);
        }
        assertEquals(6, sequences.stream().distinct().count(), sequences.toString());
        // The group membership read answered "unsupported cluster" leaves the thermostat without a Groups cluster.
        assertTrue(thermostat.getCachedProtocolProperties().stream().noneMatch(p -> p.getName().equals("0x0004 Server")));

        thermostat.leaveNetwork();
        for (int i = 0; i < 50 && gateway.gw.getDevice(thermostat.getID()) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(gateway.gw.getDevice(thermostat.getID()));
        assertTrue(gateway.events.stream().anyMatch(e -> e.getStatus() == DeviceEventStatus.DEVICE_REMOVED && e.getDevice() == thermostat));
    }

    @Test
    void propertiesAreReadWrittenAndDiscovered() throws Exception {
        Device light = device("light");
        Collection<Property> discovered = light.discoverAllProperties().get(30, TimeUnit.SECONDS);
        assertTrue(discovered.stream().anyMatch(p -> p.getName().equals("OnOff")));
        // Basic attributes 0x0001-0x0003 as the light holds them, not the empty record's 0
        List<String> names = List.of("applicationVersion", "stackVersion", "hardwareVersion");
        for (int id = 1; id <= 3; id++) {
            String name = names.get(id - 1);
            assertEquals(String.valueOf(remote("light").get(0x0000, id)),
                    discovered.stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow().getValue(), name);
        }
        remote("light").set(LEVEL, 0x0000, 127);
        assertEquals("50", light.getProperty("CurrentLevel").get(10, TimeUnit.SECONDS).getValue());
        assertEquals("25", light.updateProperty(new Property("CurrentLevel", "na", "25")).getFuture().get(10, TimeUnit.SECONDS).getValue());
        assertEquals(63, remote("light").get(LEVEL, 0x0000));
        assertEquals("25", light.getCachedProperty("CurrentLevel").get().getValue());
        // The reads of all properties go out at once, each with a frame sequence number of its own.
        Set<String> reads = ConcurrentHashMap.newKeySet();
        RHASendZCLUnicast read = new RHASendZCLUnicast();
        gateway.gw.registerSendZigBeeMessageListener(gateway.connection, f -> {
            if (f.getPrimaryHeader() == read.primaryHeader && f.getSecondaryHeader() == read.secondaryHeader) {
                reads.add(f.getFrameSequence() + " " + f.getPayload());
            }
        });
        assertTrue(light.getProperties().get(30, TimeUnit.SECONDS).stream().anyMatch(p -> p.getName().equals("manufacturerName")
                && p.getValue().equals("Stand-in light")));
        assertEquals(reads.size(), reads.stream().map(r -> r.split(" ")[0]).distinct().count(), reads.toString());
        // Each attribute record of a cluster keeps its own type: OnOff is a boolean (0x10).
        String onOff = light.getProtocolProperties().get(30, TimeUnit.SECONDS).stream()
                .filter(p -> p.getName().equals("0x0006 Server")).findFirst().get().getValue();
        assertTrue(onOff.contains("{\"attributeId\":\"0x0000\",\"propertyBitmask\":\"0x05\",\"type\":\"0x10\""), onOff);
    }

    @Test
    void bindingAndReportingReachTheLight() throws Exception {
        Device light = device("light");
        assertEquals("NO_ENTRY", light.unbindDevice(gatewayId, "OnOff").get(10, TimeUnit.SECONDS));
        assertEquals("SUCCESS", light.bindDevice(gatewayId, "OnOff").get(10, TimeUnit.SECONDS));
        assertEquals("SUCCESS", light.unbindDevice(gatewayId, "OnOff").get(10, TimeUnit.SECONDS));

        List<Property> updates = new CopyOnWriteArrayList<>();
        light.addPropertyUpdateHandler((d, p) -> updates.add(p));
        assertEquals("SUCCESS", light.enableDefaultReporting().get(30, TimeUnit.SECONDS));
        remote("light").set(ON_OFF, 0x0000, 0);
        for (int i = 0; i < 50 && updates.stream().noneMatch(p -> p.getName().equals("OnOff") && p.getValue().equals("false")); i++) {
            Thread.sleep(100);
        }
        assertTrue(updates.stream().anyMatch(p -> p.getName().equals("OnOff") && p.getValue().equals("false")), updates.toString());
        assertTrue(light.removeAllPropertyUpdateHandlers());
        assertFalse(light.removeAllPropertyUpdateHandlers());
    }

    @Test
    void reportingKeepsTheRequestedReportableChange() throws Exception {
        Device light = device("light");
        remote("light").set(LEVEL, 0x0000, 0);
        assertEquals("0", light.getProperty("CurrentLevel").get(10, TimeUnit.SECONDS).getValue());
        List<String> levels = new CopyOnWriteArrayList<>();
        light.addPropertyUpdateHandler((d, p) -> {
            if (p.getName().equals("CurrentLevel")) {
                levels.add(p.getValue());
            }
        });
        assertEquals("SUCCESS", light.configureReporting("CurrentLevel", List.of(new Parameter("Min Reporting Interval", "0x0000"),
                new Parameter("Max Reporting Interval", "0x012C"), new Parameter("Reportable Change", "0x40"))).get(10, TimeUnit.SECONDS));
        // A step of 20 stays under the change of 0x40 and is not reported; one of 127 is
        remote("light").set(LEVEL, 0x0000, 20);
        Thread.sleep(1500);
        remote("light").set(LEVEL, 0x0000, 127);
        for (int i = 0; i < 50 && !levels.contains("50"); i++) {
            Thread.sleep(100);
        }
        assertTrue(levels.contains("50") && !levels.contains("8"), levels.toString());
        light.removeAllPropertyUpdateHandlers();
    }
}
