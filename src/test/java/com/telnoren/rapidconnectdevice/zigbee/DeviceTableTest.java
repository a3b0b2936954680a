/*
 * Exercises the ZigBee device table and discovery by injecting frames into a ModuleConnection as
 * the module would, then reading the table. The table sits over a local MMBDevice on that
 * connection and reports each change kind to the updates list. Announcements, leave updates and
 * ZDO answers arrive through module.answer. Discovery dialogues run on ModuleConnection.MANAGER,
 * and the test takes their requests off the connection with module.next before answering them or
 * letting them time out.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnoren.dialogues.DialogueRecord.DialogueStatusEnum;
import com.telnoren.rapidconnectdevice.DeviceTable;
import com.telnoren.rapidconnectdevice.DeviceTable.DeviceDataUpdateEnum;
import com.telnoren.rapidconnectdevice.DiscoverEndpointListRecord;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder.DiscoverCommandRecord;
import com.telnoren.rapidconnectdevice.LocalDiscoveryBuilder;
import com.telnoren.rapidconnectdevice.MMBDevice;
import com.telnoren.rapidconnectdevice.ModuleConnection;
import com.telnoren.rapidconnectdevice.NodeDescriptor;
import com.telnoren.rapidconnectdevice.DiscoverCommandEnum;
import com.telnoren.rapidconnectdevice.zcl.SimpleDescriptor;
import com.telnoren.serial.rha.networkcomissioning.RHATrustCenterDeviceUpdate;
import com.telnoren.serial.rha.zclmessages.RHASendZCLUnicast;
import com.telnoren.serial.rha.zdomessages.RHAZDODeviceAnnounceReceived;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseReceived;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointListRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointListResponse;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.DeviceUpdateEventEnum;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZigBeeArray;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import belrarix.zigbee.ZigBee;

class DeviceTableTest {

    /**
     * Node id 0x1234, stored low byte first; the answerZdo payloads repeat it as 0x34, 0x12.
     */
    private static final NodeId NODE = new NodeId(new byte[]{0x34, 0x12});
    private static final IEEEAddress EUI = new IEEEAddress(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});

    private final ModuleConnection module = new ModuleConnection();
    private final MMBDevice local = new MMBDevice(module, new ZigBeeNodeDescriptor(new IEEEAddress())) {
    };
    /**
     * Collects the update kinds passed to the table's listener, in arrival order.
     */
    private final List<DeviceDataUpdateEnum> updates = new CopyOnWriteArrayList<>();
    private final DeviceTable table = ZigBeeDeviceTable.createNewDeviceTable(local, (nD, update) -> updates.add(update),
            ZigBeeNodeDescriptor.SUPPLIERS, true);

    /**
     * Wraps a raw ZDO payload as a response from NODE. The command id doubles as the frame
     * sequence, which answer narrows to a byte.
     */
    private void answerZdo(int command, byte... payload) {
        RHAZDOResponseReceived response = new RHAZDOResponseReceived();
        response.setSenderNodeID(NODE);
        response.setZDOCommandID(new UInt16(command));
        response.setPayload(new OctetString());
        response.getPayload().setValue(payload);
        module.answer(response, command);
    }

    @Test
    void announceAddsTheNodeAndLeaveRemovesIt() {
        RHAZDODeviceAnnounceReceived announce = new RHAZDODeviceAnnounceReceived();
        announce.setNodeID(NODE);
        announce.setEUI64(EUI);
        // 0x0a sets bits 1 and 3 of the ZigBee capability field. Bit 3, receiver on when idle, is
        // what makes the node RX_NON_SLEEPY below.
        announce.setCapability(new Bitmap8(new byte[]{0x0a}));
        module.answer(announce, 1);

        NodeDescriptor node = table.getNodeDescriptorIfExists(NODE).get();
        // The short id and the EUI64 both lead to the same descriptor object.
        assertSame(node, table.getNodeDescriptorIfExists(EUI).get());
        assertEquals(List.of(DeviceDataUpdateEnum.NODE_ADD), updates);
        assertEquals(NodeDescriptor.RxOnWhenIdle.RX_NON_SLEEPY, node.getRxOnWhenIdle());

        RHATrustCenterDeviceUpdate leave = new RHATrustCenterDeviceUpdate();
        leave.setNodeID(NODE);
        leave.setEUI64(EUI);
        // A NETWORK_LEAVE update removes the node under both keys and reports NODE_REMOVE.
        leave.setDeviceUpdateEvent(new DeviceUpdateEventEnum(DeviceUpdateEventEnum.ConcreteDeviceUpdateEventEnum.NETWORK_LEAVE.getCode()));
        module.answer(leave, 2);

        assertEquals(List.of(DeviceDataUpdateEnum.NODE_ADD, DeviceDataUpdateEnum.NODE_REMOVE), updates);
        assertFalse(table.getNodeDescriptorIfExists(NODE).isPresent());
        assertFalse(table.getNodeDescriptorIfExists(EUI).isPresent());
    }

    @Test
    void endpointAndSimpleDescriptorAnswersFillTheNode() {
        // Active Endpoint response: status 0, address 0x1234 low byte first, a count of 2, then
        // endpoints 1 and 2.
        answerZdo(ZigBee.ZDOCommand.ACTIVE_ENDPOINT_RESPONSE.getID().getValue(), (byte) 0, (byte) 0x34, (byte) 0x12, (byte) 2, (byte) 1, (byte) 2);
        // Simple Descriptor response: status 0, address 0x1234, a length byte, then endpoint 1,
        // profile 0x0104, device 0x0102, version 0, one input cluster 0x0006 and one output
        // cluster 0x0019. Every two-byte value is sent low byte first.
        answerZdo(ZigBee.ZDOCommand.SIMPLE_DESCRIPTOR_RESPONSE.getID().getValue(), (byte) 0, (byte) 0x34, (byte) 0x12, (byte) 14, (byte) 1,
                (byte) 0x04, (byte) 0x01, (byte) 0x02, (byte) 0x01, (byte) 0, (byte) 1, (byte) 6, (byte) 0, (byte) 1, (byte) 0x19, (byte) 0);

        NodeDescriptor node = table.getNodeDescriptorIfExists(NODE).get();
        assertEquals(2, node.getSimpleDescriptors().size());
        SimpleDescriptor endpoint = node.getSimpleDescriptor(1);
        assertEquals(0x0104, endpoint.application_profile_id.getValue());
        // Side 1 holds the input cluster 0x0006, and side 0 holds the output cluster 0x0019.
        assertEquals(new ClusterID(6), endpoint.getClusterDescriptors(1).iterator().next().clusterId);
        assertEquals(new ClusterID(0x19), endpoint.getClusterDescriptors(0).iterator().next().clusterId);
    }

    @Test
    void localEndpointDiscoveryFillsTheLocalNode() throws Exception {
        // Submitted before waiting, so the dialogue sends its RHAEndpointListRequest. The answer
        // reuses that request's sequence number so it pairs with the request.
        var done = ModuleConnection.MANAGER.submit(new LocalDiscoveryBuilder(local).discoverEndpointList(local.nodeDescriptor.getID(), rec -> { }));
        RHAEndpointListResponse response = new RHAEndpointListResponse();
        response.setEndpointIDList(new ZigBeeArray<>(UInt8.class, 1, List.of(new UInt8((short) 8))));
        module.answer(response, module.next(RHAEndpointListRequest.class).getFrameSequence());
        DiscoverEndpointListRecord record = done.get(5, TimeUnit.SECONDS);

        assertEquals(DialogueStatusEnum.SUCCESS, record.status);
        // The local node's first simple descriptor is now endpoint 8, taken from the answer.
        assertEquals(8, local.nodeDescriptor.getSimpleDescriptors().iterator().next().endpointId.getValue());
    }

    @Test
    void discoveryWithoutAnswerEndsFailed() throws Exception {
        local.nodeDescriptor.getSimpleDescriptor(1);
        // Nobody answers the RHASendZCLUnicast, so the dialogue ends on its own, and get returns
        // within 5 seconds with a FAILED record.
        DiscoverCommandRecord record = ModuleConnection.MANAGER.submit(new ZigBeeDiscoveryBuilder(local, 200, 200).discoverCommands(NODE, new UInt8((short) 1),
                DiscoverCommandEnum.COMMANDS_RECEIVED, new ClusterID(6), new ClusterSideEnum((byte) 1), false, rec -> { })).get(5, TimeUnit.SECONDS);

        // The unicast stays queued on the connection after the dialogue ends. next fails the test
        // if no such frame arrives within 5 seconds.
        assertTrue(module.next(RHASendZCLUnicast.class) != null);
        assertEquals(DialogueStatusEnum.FAILED, record.status);
    }
}
