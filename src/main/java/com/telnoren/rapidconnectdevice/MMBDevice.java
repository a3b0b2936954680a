package com.telnoren.rapidconnectdevice;

import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.serial.rha.utility.RHAModuleInfoResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ZigBee module reached through a connection, with the descriptor of its own node.
 */
public abstract class MMBDevice {

    protected final Logger LOG = LoggerFactory.getLogger(getClass());
    public final DeviceConnection connection;
    public final NodeDescriptor nodeDescriptor;
    /**
     * The module's own description, once it has answered a module info request.
     */
    public RHAModuleInfoResponse moduleInfo;

    protected MMBDevice(DeviceConnection connection, NodeDescriptor nodeDescriptor) {
        this.connection = connection;
        this.nodeDescriptor = nodeDescriptor;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + nodeDescriptor.getName();
    }
}
