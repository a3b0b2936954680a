package com.telnoren.rapidconnectdevice;

import com.telnoren.dialogues.DialogueManager;
import com.telnoren.rapidconnectconnections.DeviceConnection;

/**
 * A local device that routes, and so keeps a table of the other nodes of its network.
 */
public abstract class RoutingMMBDevice extends ActiveMMBDevice {

    public DeviceTable deviceTable;

    public RoutingMMBDevice(DeviceConnection connection, NodeDescriptor nodeDescriptor, DialogueManager manager) {
        super(connection, nodeDescriptor, manager);
    }
}
