package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DialogueManager;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import com.telnoren.rapidconnectdevice.RoutingMMBDevice;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusRequest;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusResponse;

/**
 * A local module that routes but does not coordinate: it follows the network state and keeps a
 * device table, and discovers its own endpoints when the network comes up.
 */
public class GenericMMBDevice extends RoutingMMBDevice {

    /**
     * The listener is registered before the status request is sent, so the response reaches it.
     */
    public static GenericMMBDevice createNewGenericMMBDevice(DeviceConnectionInfo connectionInfo, DialogueManager dialogueManager) {
        GenericMMBDevice device = new GenericMMBDevice(connectionInfo, dialogueManager);
        connectionInfo.eventSupplier.addPassiveEventListener(RHANetworkStatusResponse.class, device);
        connectionInfo.eventSupplier.sourceAction(new RHANetworkStatusRequest());
        return device;
    }

    private GenericMMBDevice(DeviceConnectionInfo connectionInfo, DialogueManager dialogueManager) {
        super((DeviceConnection) connectionInfo.eventSupplier, new ZigBeeNodeDescriptor(connectionInfo.moduleInfoResponse.getEUI64()), dialogueManager);
        moduleInfo = connectionInfo.moduleInfoResponse;
        deviceTable = ZigBeeDeviceTable.createNewDeviceTable(this, null, ZigBeeNodeDescriptor.SUPPLIERS, false);
    }
}
