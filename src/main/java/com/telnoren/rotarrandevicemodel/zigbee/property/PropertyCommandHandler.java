package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.telnoren.rapidconnectdevice.zcl.CommandRecord;

/**
 * A property whose value is also carried by cluster-specific commands from its node.
 */
public interface PropertyCommandHandler {

    void handlePropertyCommand(CommandRecord record);
}
