package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DialogueManager;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import com.telnoren.rapidconnectdevice.ActiveMMBDevice;
import com.telnoren.rapidconnectdevice.DeviceTable;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusRequest;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusResponse;

/**
 * A local module that is an end device: it routes nothing, but follows the network state and
 * keeps a table of the nodes it hears of.
 */
public class EndDevice extends ActiveMMBDevice {

    public final DeviceTable deviceTable;

    /**
     * The listener is registered before the status request is sent, so the response reaches it.
     */
    public static EndDevice createDevice(DeviceConnectionInfo connectionInfo, DialogueManager dialogueManager) {
        EndDevice device = new EndDevice(connectionInfo, dialogueManager);
        connectionInfo.eventSupplier.addPassiveEventListener(RHANetworkStatusResponse.class, device);
        connectionInfo.eventSupplier.sourceAction(new RHANetworkStatusRequest());
        return device;
    }

    private EndDevice(DeviceConnectionInfo connectionInfo, DialogueManager dialogueManager) {
        super((DeviceConnection) connectionInfo.eventSupplier, new ZigBeeNodeDescriptor(connectionInfo.moduleInfoResponse.getEUI64()), dialogueManager);
        moduleInfo = connectionInfo.moduleInfoResponse;
        deviceTable = ZigBeeDeviceTable.createNewDeviceTable(this, null, ZigBeeNodeDescriptor.SUPPLIERS, false);
    }
}
