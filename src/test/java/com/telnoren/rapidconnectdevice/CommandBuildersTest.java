/*
 * Runs ZigBee command dialogues from the device-side builders against a ModuleConnection.
 * ModuleConnection hands each outgoing frame to next() and takes replies through answer(frame,
 * frameSequence). Each test submits a dialogue to ModuleConnection.MANAGER, takes the request the
 * dialogue sent, and answers as the module would: first a status, then a send status with the
 * request's frame sequence, then a response from the node with its own frame sequence. The test
 * then checks the record the dialogue completes with, including how it maps response status bytes
 * to success or failure.
 */
package com.telnoren.rapidconnectdevice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telnoren.dialogues.DialogueRecord.DialogueStatusEnum;
import com.telnoren.dialoguefactory.LeaveRequestRecord;
import com.telnoren.otaupgrade.InvalidOTAFileException;
import com.telnoren.otaupgrade.OTAFile;
import com.telnoren.rapidconnectdevice.zcl.BindingEntry;
import com.telnoren.rapidconnectdevice.zigbee.AttributeReportingConfigurationRecord;
import com.telnoren.rapidconnectdevice.zigbee.BindRequestRecord;
import com.telnoren.rapidconnectdevice.zigbee.CommandRecordMessages;
import com.telnoren.rapidconnectdevice.zigbee.ConfigureReportingRecord;
import com.telnoren.rapidconnectdevice.zigbee.WriteAttributesRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZCLCommandRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigBeeNodeDescriptor;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.serial.rha.networkcomissioning.RHATrustCenterDeviceUpdate;
import com.telnoren.serial.rha.utility.RHAStatusResponse;
import com.telnoren.serial.rha.zclmessages.RHASendZCLUnicast;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseReceived;
import com.telnoren.serial.rha.zclmessages.RHAZCLSendStatus;
import com.telnoren.serial.rha.zdomessages.RHASendZDOUnicast;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseReceived;
import com.telnoren.serial.rha.zdomessages.RHAZDOSendStatus;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.AttributeWriteRecord;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.DeviceUpdateEventEnum;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belrarix.zigbee.ZigBee;

class CommandBuildersTest {

    /**
     * The one node addressed by every request and answering every response.
     */
    private static final NodeId NODE = new NodeId(new byte[]{0x34, 0x12});
    private static final UInt8 ENDPOINT = new UInt8((short) 1);
    private static final ClusterID ON_OFF = new ClusterID(6);

    /**
     * Shared by the device and the builders, so every frame they send can be read here with next()
     * and answered with answer().
     */
    private final ModuleConnection module = new ModuleConnection();
    private final MMBDevice device = new MMBDevice(module, new ZigBeeNodeDescriptor(new IEEEAddress())) {
    };
    private final ZigbeeCommandBuilder commands = new ZigbeeCommandBuilder(device, 2000, 300, 300) {
    };

    private static OctetString octets(byte... value) {
        OctetString octets = new OctetString();
        octets.setValue(value);
        return octets;
    }

    /**
     * The module's status and send status for the request sent with that frame sequence.
     */
    private void answerSendStatus(int frameSequence) {
        // Both replies carry the request's frame sequence. The send status reports transaction
        // sequence 7, the same number that answerZclResponse later puts in the response.
        RHAStatusResponse status = new RHAStatusResponse();
        status.setStatus(new StatusEnum(StatusEnum.ConcreteStatusEnum.SUCCESS.getCode()));
        module.answer(status, frameSequence);
        RHAZCLSendStatus sendStatus = new RHAZCLSendStatus();
        sendStatus.setStatus(new UInt8((short) 0));
        sendStatus.setTransactionSequenceNumber(new UInt8((short) 7));
        module.answer(sendStatus, frameSequence);
    }

    private RHAZCLResponseReceived answerZclResponse(ZigBee.ZCLGeneralCommand command, byte... payload) {
        RHAZCLResponseReceived response = new RHAZCLResponseReceived();
        response.setSourceNodeID(NODE);
        response.setTransactionSequenceNumber(new UInt8((short) 7));
        response.setCommandID(command.getCommandID());
        response.setPayload(octets(payload));
        // The response carries its own frame sequence, 0x70, not the request's. It matches the
        // request by coming from NODE with transaction sequence 7.
        module.answer(response, 0x70);
        return response;
    }

    private CompletableFuture<ZCLCommandRecord> sendUnicast() throws InterruptedException {
        // Sends a read attributes request with payload 00 00 to cluster 6 on endpoint 1. It
        // answers the status only, and leaves the response to each test.
        CompletableFuture<ZCLCommandRecord> done = ModuleConnection.MANAGER.submit(commands.sendZclUnicast(NODE, ENDPOINT, ENDPOINT, ON_OFF,
                ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8(), new UInt8((short) 0),
                ZigBee.FrameConstants.FRAME_CONTROL_CLIENT_TO_SERVER_ZCL_CMD.toBitmap8(), new UInt16(0), new UInt8((short) 0),
                ZigBee.ZCLGeneralCommand.READ_ATTRIBUTES.getCommandID(), octets((byte) 0, (byte) 0), "unicast", rec -> { }));
        answerSendStatus(module.next(RHASendZCLUnicast.class).getFrameSequence());
        return done;
    }

    @Test
    void zclUnicastEndsWithItsResponse() throws Exception {
        CompletableFuture<ZCLCommandRecord> done = sendUnicast();
        // Even with 0x86 as its third payload byte, the read ends in SUCCESS and keeps this exact
        // response object.
        RHAZCLResponseReceived response = answerZclResponse(ZigBee.ZCLGeneralCommand.READ_ATTRIBUTES_RESPONSE, (byte) 0, (byte) 0, (byte) 0x86);
        ZCLCommandRecord record = done.get(5, TimeUnit.SECONDS);

        assertEquals(DialogueStatusEnum.SUCCESS, record.status);
        assertSame(response, record.getLastDiscoveredResponse().get());
        assertEquals(0, record.getZCLSendStatus());
        assertEquals(CommandRecordMessages.RECEIVED_MSG.getMessage(), record.getStatusMessage().get());
    }

    @Test
    void zclUnicastWithoutResponseTimesOut() throws Exception {
        // No response is given, so the builder's own timeout must end the dialogue within the 5 s
        // wait.
        ZCLCommandRecord record = sendUnicast().get(5, TimeUnit.SECONDS);

        assertEquals(DialogueStatusEnum.FAILED, record.status);
        assertEquals(CommandRecordMessages.TIMEOUT_MSG.getMessage(), record.getStatusMessage().get());
    }

    /**
     * The local endpoint chosen is the one that has the cluster on the sending side.
     */
    @Test
    void writeWithFailedAttributeEndsFailedWithThatRecord() throws Exception {
        // Endpoint 3 has no clusters and endpoint 5 has ON_OFF, so the request below must be sent
        // from local endpoint 5.
        device.nodeDescriptor.getSimpleDescriptor(3);
        device.nodeDescriptor.getSimpleDescriptor(5).getClusterDescriptor(0, ON_OFF.getValue());
        List<AttributeWriteRecord> writes = List.of(new AttributeWriteRecord(new byte[]{0, 0, 0x10, 1}));
        CompletableFuture<WriteAttributesRecord> done = ModuleConnection.MANAGER.submit(commands.writeAttributes(NODE, ENDPOINT, new UInt8((short) 1),
                ON_OFF, new UInt16(0), writes, rec -> { }));
        RHASendZCLUnicast request = module.next(RHASendZCLUnicast.class);
        answerSendStatus(request.getFrameSequence());
        // The payload's first byte, 0x88, is the status for the single write, so the record ends
        // FAILED with that write as its only failed record.
        answerZclResponse(ZigBee.ZCLGeneralCommand.WRITE_ATTRIBUTES_RESPONSE, (byte) 0x88, (byte) 0, (byte) 0);
        WriteAttributesRecord record = done.get(5, TimeUnit.SECONDS);

        assertEquals(5, request.getLocalEndpoint().getValue());
        assertEquals(DialogueStatusEnum.FAILED, record.status);
        assertEquals(1, record.failedRecords.size());
        assertEquals(0x88, record.failedRecords.iterator().next().getZCLStatus().getValue());
    }

    @Test
    void configureReportingTakesTheFailedAttributeStatus() throws Exception {
        AttributeReportingConfigurationRecord report = new AttributeReportingConfigurationRecord(new UInt8((short) 0), new AttributeID(0),
                new UInt8((short) 0x10), new UInt16(1), new UInt16(60), new AnyType(), new UInt16(0));
        CompletableFuture<ConfigureReportingRecord> done = ModuleConnection.MANAGER.submit(new AttributeReportManager(device)
                .configureReporting(NODE, ENDPOINT, ENDPOINT, ON_OFF, List.of(report), null, rec -> { }));
        answerSendStatus(module.next(RHASendZCLUnicast.class).getFrameSequence());
        // The configure reporting response carries 0x8c, yet the record ends SUCCESS and keeps
        // 0x8c as its ZCL status.
        answerZclResponse(ZigBee.ZCLGeneralCommand.CONFIGURE_REPORTING_RESPONSE, (byte) 0x8c, (byte) 0, (byte) 0, (byte) 0);
        ConfigureReportingRecord record = done.get(5, TimeUnit.SECONDS);

        assertEquals(DialogueStatusEnum.SUCCESS, record.status);
        // Masking with 0xFF compares the low eight bits as an unsigned number.
        assertEquals(0x8c, record.getZCLStatus().get().getCode() & 0xFF);
    }

    @Test
    void bindRequestSendsTheBindingAndTakesTheZdoStatus() throws Exception {
        BindingEntry binding = new BindingEntry(new IEEEAddress(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}), ENDPOINT, ON_OFF, new UInt8((short) 3),
                new IEEEAddress(), new UInt8((short) 2));
        CompletableFuture<BindRequestRecord> done = ModuleConnection.MANAGER.submit(new BindingBuilder(device).bindRequest(NODE, binding, null, rec -> { }));
        RHASendZDOUnicast request = module.next(RHASendZDOUnicast.class);
        RHAZDOSendStatus sendStatus = new RHAZDOSendStatus();
        sendStatus.setSendStatus(new UInt8((short) 0));
        sendStatus.setTransactionSequenceNumber(new UInt8((short) 9));
        // The ZDO send status's transaction sequence 9 is matched by the response below, which
        // uses its own frame sequence, 0x71.
        module.answer(sendStatus, request.getFrameSequence());
        RHAZDOResponseReceived response = new RHAZDOResponseReceived();
        response.setSenderNodeID(NODE);
        response.setZDOCommandID(new UInt16(0x8021));
        response.setTransactionSequenceNumber(new UInt8((short) 9));
        response.setPayload(octets((byte) 0x8c));
        module.answer(response, 0x71);
        BindRequestRecord record = done.get(5, TimeUnit.SECONDS);

        // The payload follows the binding entry field by field: source EUI 1 to 8, endpoint 1,
        // cluster 6 as 06 00, mode 3, the default IEEEAddress as eight 0xFF bytes, and endpoint 2.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 1, 6, 0, 3, -1, -1, -1, -1, -1, -1, -1, -1, 2}, request.getPayload().getValue());
        assertEquals(DialogueStatusEnum.SUCCESS, record.status);
        // The record ends SUCCESS while passing on the ZDO status byte 0x8c as TABLE_FULL.
        assertEquals(ZigBee.ZDPEnumerations.TABLE_FULL, record.getZDOStatus().get());
    }

    @Test
    void leaveEndsOnlyWithTheLeaveOfTheRequestedNode() throws Exception {
        IEEEAddress eui = new IEEEAddress(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        CompletableFuture<LeaveRequestRecord> done = ModuleConnection.MANAGER.submit(new ZigbeeNetworkBuilder().zdoNetworkLeave(module, NODE, eui, null, rec -> { }));
        RHAZDOSendStatus sendStatus = new RHAZDOSendStatus();
        sendStatus.setSendStatus(new UInt8((short) 0));
        module.answer(sendStatus, module.next(RHASendZDOUnicast.class).getFrameSequence());
        // A leave of another node with a zero EUI must not end the dialogue, so the wait below
        // times out after 300 ms.
        module.answer(leaveUpdate(new NodeId(new byte[]{0x78, 0x56}), new IEEEAddress(new byte[8])), 0x72);
        assertThrows(TimeoutException.class, () -> done.get(300, TimeUnit.MILLISECONDS));
        // Only the leave with NODE and the requested EUI ends the dialogue.
        module.answer(leaveUpdate(NODE, eui), 0x73);

        assertEquals(DialogueStatusEnum.SUCCESS, done.get(5, TimeUnit.SECONDS).status);
    }

    private static RHATrustCenterDeviceUpdate leaveUpdate(NodeId node, IEEEAddress eui) {
        RHATrustCenterDeviceUpdate update = new RHATrustCenterDeviceUpdate();
        update.setNodeID(node);
        update.setEUI64(eui);
        update.setDeviceUpdateEvent(new DeviceUpdateEventEnum(DeviceUpdateEventEnum.ConcreteDeviceUpdateEventEnum.NETWORK_LEAVE.getCode()));
        return update;
    }

    @Test
    void otaFileWithBadIdentifierIsRejected(@TempDir Path dir) throws Exception {
        // A file of 64 zero bytes must be rejected when OTAFile is constructed.
        Path file = Files.write(dir.resolve("image.ota"), new byte[64]);
        assertThrows(InvalidOTAFileException.class, () -> new OTAFile(file.toString()));
    }
}
