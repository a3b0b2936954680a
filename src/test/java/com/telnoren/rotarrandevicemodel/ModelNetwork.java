package com.telnoren.rotarrandevicemodel;

import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import com.telnoren.rapidconnectdevice.ModuleConnection;
import com.telnoren.serial.rha.utility.RHAModuleInfoResponse;
import com.telnoren.serial.rha.utility.RHASerialACKConfigRequest;
import com.telnoren.serial.rha.utility.RHASerialACKConfigResponse;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseReceived;
import com.telnoren.serial.rha.zdomessages.RHAZDODeviceAnnounceReceived;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointListRequest;
import com.telnoren.serial.rha.zigbeesupportconfig.RHAEndpointListResponse;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.SerialAckConfigEnum;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZigBeeArray;

import java.util.List;

/**
 * A coordinator's device models as the program builds them, over a connection whose module the
 * test plays: the local node has endpoint 1, and one remote node (0x1234) joins and sends ZCL
 * frames from its endpoint 1.
 */
public class ModelNetwork {

    public static final NodeId NODE = new NodeId(new byte[]{0x34, 0x12});
    public final ModuleConnection module = new ModuleConnection();
    public final DeviceModelTable table = new DeviceModelTable(ModuleConnection.MANAGER);
    public final ConnectedParent parent;
    private int frameSequence = 100;

    public ModelNetwork() throws Exception {
        // Access to the connection starts with the serial ACK handshake, which blocks the caller.
        Thread handshake = new Thread(() -> {
            RHASerialACKConfigResponse ack = new RHASerialACKConfigResponse();
            ack.setSerialConfig(new SerialAckConfigEnum((byte) 0));
            try {
                module.answer(ack, module.next(RHASerialACKConfigRequest.class).getFrameSequence());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        handshake.start();
        RHAModuleInfoResponse moduleInfo = new RHAModuleInfoResponse();
        moduleInfo.setEUI64(new IEEEAddress(new byte[]{8, 7, 6, 5, 4, 3, 2, 1}));
        parent = table.activateDeviceModels(new DeviceConnectionInfo(moduleInfo, "test", "0102030405060708", "1", "test", module),
                DeviceModelTable.COORDINATOR, models -> { });
        RHAEndpointListResponse endpoints = new RHAEndpointListResponse();
        endpoints.setEndpointIDList(new ZigBeeArray<>(UInt8.class, 1, List.of(new UInt8((short) 1))));
        module.answer(endpoints, module.next(RHAEndpointListRequest.class).getFrameSequence());

        RHAZDODeviceAnnounceReceived announce = new RHAZDODeviceAnnounceReceived();
        announce.setNodeID(NODE);
        announce.setEUI64(new IEEEAddress(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        announce.setCapability(new Bitmap8(new byte[]{0x0a}));
        module.answer(announce, frameSequence++);
    }

    /** The model of the remote node's endpoint 1, once a frame from it has arrived. */
    public RapidConnectRemoteDeviceModel remote() {
        return (RapidConnectRemoteDeviceModel) table.getDevices().stream().filter(model -> model instanceof RapidConnectRemoteDeviceModel).findFirst().get();
    }

    /** Attribute records (id low byte first, type, value) as a Report Attributes from the node. */
    public void report(int cluster, int... records) {
        receive(cluster, 0x08, 0x0A, records);
    }

    /** A ZCL frame from the node's endpoint 1, server to client, with this frame control. */
    public void receive(int cluster, int frameControl, int command, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        RHAZCLResponseReceived frame = new RHAZCLResponseReceived();
        frame.setSourceNodeID(NODE);
        frame.setSourceEndpoint(new UInt8((short) 1));
        frame.setLocalEndpoint(new UInt8((short) 1));
        frame.setClusterID(new ClusterID(cluster));
        frame.setEncryptionLevel(new UInt8((short) 0));
        frame.setFrameControl(new Bitmap8(new byte[]{(byte) frameControl}));
        frame.setManufacturerCode(new UInt16(0));
        frame.setTransactionSequenceNumber(new UInt8((short) (frameSequence % 200)));
        frame.setCommandID(new UInt8((short) command));
        frame.setPayload(new OctetString());
        frame.getPayload().setValue(bytes);
        module.answer(frame, frameSequence++);
    }
}
