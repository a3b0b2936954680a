/*
 * Runs group and OTA calls of GatewayClient against a light and a thermostat joined once for the
 * class. The tests share net, light and lightNode, and lightNode's group table and attributes show
 * what reached the device. groupOfTheLight follows one group from creation through membership,
 * renaming, property writes and reads to removal, then checks the order of group events.
 * groupsTheDevicesHold covers a group added on the device itself, and otaUpgradeOfTheLight
 * registers OTA files, drives upgrades under a changing policy and pauses one mid-download.
 */
package com.telnoren.gatewayapi;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.gatewayapi.entity.UpgradeStatus;
import com.telnoren.gatewayapi.event.UpgradeProgress;
import com.telnoren.gatewayapi.event.group.GroupEvent;
import com.telnoren.gatewayapi.event.group.GroupEventStatus;
import com.telnoren.stub.RemoteDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Groups and OTA upgrades through GatewayClient, against the stand-in's light and thermostat. */
class GroupsOtaTest {

    static final int ON_OFF = 0x0006, OTA = 0x0019;
    static StandInGateway net;
    static RemoteDevice lightNode;
    static Device light;

    @BeforeAll
    static void join() throws Exception {
        net = new StandInGateway("light,thermostat");
        light = net.join("light", "thermostat");
        lightNode = net.remote("light");
    }

    @AfterAll
    static void close() {
        net.close();
    }

    @Test
    void groupOfTheLight() throws Exception {
        GatewayClient gw = net.gw;
        List<GroupEvent> events = new CopyOnWriteArrayList<>();
        gw.registerGroupEventHandler(events::add);
        Group group = gw.createGroup(10, "kitchen").orElseThrow();
        // A second group with the same ID gives an empty Optional instead of an exception; ID 255
        // is refused with InvalidParameterException.
        assertTrue(gw.createGroup(10, "again").isEmpty());
        assertThrows(InvalidParameterException.class, () -> gw.createGroup(255, "x"));

        assertTrue(group.assignDevice(light).get(30, SECONDS));
        // The light's group table under key 1 holds exactly group 10 with the name it was created
        // with.
        assertEquals(Map.of(10, "kitchen"), lightNode.groups.get(1));
        assertEquals(List.of(light.getID()), List.copyOf(gw.getGroup(10).orElseThrow().getDeviceIDs()));
        assertTrue(group.changeName("lounge"));
        assertEquals("lounge", gw.getGroup(10).orElseThrow().getGroupName());

        group.updateProperty(new Property("OnOff", "na", "true")).get(30, SECONDS);
        assertEquals(1, lightNode.get(ON_OFF, 0x0000));
        // The value is not a number, and the call itself throws instead of failing through a
        // future.
        assertThrows(IllegalArgumentException.class, () -> group.updateProperty(new Property("CurrentLevel", "na", "bright")));
        lightNode.set(ON_OFF, 0x0000, 0);
        // The result maps device ID to property; the value was changed on the device directly, so
        // "false" shows the read reached it.
        assertEquals("false", group.getProperty("OnOff").get(30, SECONDS).get(light.getID()).getValue());
        lightNode.set(ON_OFF, 0x4001, 321);
        // Attribute 0x4001 is read back under the name onTime.
        assertEquals("321", group.getProperty("onTime").get(30, SECONDS).get(light.getID()).getValue());
        // On, to the group's members, as a cluster command with no response asked
        group.sendProtocolMessage(new ZigBeeGroupProtocolMessageRequest(ON_OFF, 0x01, new byte[0], true, false, false)).get(30, SECONDS);
        assertEquals(1, lightNode.get(ON_OFF, 0x0000));

        assertTrue(group.removeDevice(light).get(30, SECONDS));
        assertTrue(lightNode.groups.get(1).isEmpty());
        assertTrue(gw.removeGroup(group).get(30, SECONDS));
        assertTrue(gw.getGroup(10).isEmpty());
        // Events arrive asynchronously, hence the wait. The two refused createGroup calls add no
        // event, so the list holds a single CREATE.
        Thread.sleep(200);
        assertEquals(List.of(GroupEventStatus.CREATE, GroupEventStatus.UPDATE, GroupEventStatus.UPDATE, GroupEventStatus.UPDATE, GroupEventStatus.REMOVE),
                events.stream().map(GroupEvent::getStatus).toList());
    }

    @Test
    void groupsTheDevicesHold() throws Exception {
        light.addToGroup(12).get(30, SECONDS);
        assertTrue(lightNode.groups.get(1).containsKey(12));
        // Group 12 was only added on the light, yet getAllGroups lists it with the light as its
        // sole member.
        Group found = net.gw.getAllGroups().get(30, SECONDS).stream().filter(g -> g.getGroupID() == 12).findFirst().orElseThrow();
        assertEquals(List.of(light.getID()), List.copyOf(found.getDeviceIDs()));
        light.removeFromGroup(12).get(30, SECONDS);
        assertFalse(lightNode.groups.get(1).containsKey(12));
    }

    @Test
    void otaUpgradeOfTheLight(@TempDir Path dir) throws Exception {
        GatewayClient gw = net.gw;
        // File version 0x02000000 with 300 bytes of image data.
        Path file = otaFile(dir.resolve("light.ota"), 0x02000000, 300);
        assertTrue(gw.registerOtaFile(file.toString(), net.connection));
        // A path that does not exist returns false and adds nothing; the list holds file names,
        // not paths.
        assertFalse(gw.registerOtaFile(dir.resolve("missing.ota").toString(), net.connection));
        assertEquals(List.of("light.ota"), gw.getRegisteredOtaFiles(net.connection));
        BlockingQueue<UpgradeProgress> progress = new LinkedBlockingQueue<>();
        Consumer<UpgradeProgress> handler = progress::add;
        assertTrue(gw.registerOtaProgressHandler(handler));

        // No upgrade allowed: the light asks and gets no image
        UpgradePolicy.UpgradePolicyBuilder policy = new UpgradePolicy.UpgradePolicyBuilder();
        gw.getInternalOtaHandler().setOtaUpgradePolicy(policy.create());
        // A policy built with nothing set gives no image; completed skips progress events until
        // one reports completion.
        light.startOtaUpgrade();
        assertEquals(Optional.of(UpgradeStatus.NO_IMAGE_AVAILABLE), completed(progress).getStatus());
        // The server ends its answer after it reports it; a notify sent meanwhile gets a second answer
        Thread.sleep(100);
        // Drops the first run's events so that completed sees only the second run.
        progress.clear();
        policy.setAllowUpgrade(true);
        gw.getInternalOtaHandler().setOtaUpgradePolicy(policy.create());
        light.startOtaUpgrade();
        assertEquals(Optional.of(UpgradeStatus.SUCCESS), completed(progress).getStatus());
        // Polls for up to 5 seconds until the light's OTA client attribute 0x0002 equals the file
        // version; the assertion after the loop reports a timeout.
        for (long end = System.currentTimeMillis() + 5000; lightNode.getClient(OTA, 0x0002) != 0x02000000 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(0x02000000, lightNode.getClient(OTA, 0x0002));

        // Both calls return true for items that are registered; afterwards no file is listed.
        assertTrue(gw.deregisterOtaProgressHandler(handler));
        assertTrue(gw.deregisterOtaFile(file.toString(), net.connection));
        assertEquals(List.of(), gw.getRegisteredOtaFiles(net.connection));

        // A paused download stops where it is
        assertTrue(gw.registerOtaFile(otaFile(dir.resolve("next.ota"), 0x03000000, 5000).toString(), net.connection));
        // The handler was deregistered above and must be registered again to see the paused run.
        assertTrue(gw.registerOtaProgressHandler(handler));
        light.startOtaUpgrade();
        // Waits for the first event with nonzero progress, so the download has begun before the
        // pause; a poll that times out returns null and fails with NullPointerException.
        while (progress.poll(10, SECONDS).getProgress() == 0) {
        }
        gw.getInternalOtaHandler().pauseOtaUpgrade(light);
        // The 300 ms lets blocks already on the way land before the offset is taken. A read a
        // second later must be unchanged, and an offset below 5000 shows it stopped before the
        // end.
        Thread.sleep(300);
        long offset = lightNode.getClient(OTA, 0x0001);
        Thread.sleep(1000);
        assertEquals(offset, lightNode.getClient(OTA, 0x0001));
        assertTrue(offset < 5000);
    }

    /**
     * Waits up to 10 seconds for each event; a null from poll throws at isComplete and fails the
     * caller.
     */
    static UpgradeProgress completed(BlockingQueue<UpgradeProgress> progress) throws InterruptedException {
        UpgradeProgress p;
        do {
            p = progress.poll(10, SECONDS);
        } while (!p.isComplete());
        return p;
    }

    /** An OTA upgrade file: the header OTAFile reads, no optional fields, then the image data. */
    static Path otaFile(Path path, int fileVersion, int dataSize) throws Exception {
        // A 56-byte header plus the data: for dataSize 300 the file is 356 bytes, and 356 is
        // written at offset 52.
        ByteBuffer b = ByteBuffer.allocate(56 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian: identifier, 0x0100, header length 56, a zero field, manufacturer 0x1234,
        // 0x0001, the file version at offset 14, and 2 at offset 18.
        b.putInt(0x0BEEF11E).putShort((short) 0x0100).putShort((short) 56).putShort((short) 0)
                .putShort((short) 0x1234).putShort((short) 0x0001).putInt(fileVersion).putShort((short) 2);
        // The 11 text bytes go at offset 20; position(52) skips the rest of that zero-filled space
        // to reach the size field.
        b.put("light image".getBytes()).position(52);
        b.putInt(56 + dataSize);
        return Files.write(path, b.array());
    }
}
