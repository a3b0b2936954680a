/*
 * Asks the ZigbeeNetworkBuilder to make the device leave its network over the given connection,
 * then logs the network ID and channel from the finished record; it takes no parameters.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.dialoguefactory.NetworkRecord;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;

public class NetworkLeaveFunction extends DeviceFunction<NetworkRecord> {

    public static final String NAME = "Leave Network";

    public final ZigbeeNetworkBuilder networkManager;
    public final DeviceConnection connection;

    /**
     * Tells a Rapid Connect device to leave its network.
     */
    public NetworkLeaveFunction(ZigbeeNetworkBuilder networkManager, DeviceConnection connection) {
        super(NAME);
        this.networkManager = networkManager;
        this.connection = connection;
    }

    @Override
    public NetworkRecord buildFunction(FunctionResult<NetworkRecord> functionResult) {
        // functionResult and its parameters are not read, so any parameter string is accepted.
        return networkManager.leaveNetwork(connection, NetworkLeaveFunction::leaveNetworkCallback);
    }

    /**
     * Logs the network ID from the record's network info as hex, together with its channel.
     */
    private static void leaveNetworkCallback(NetworkRecord record) {
        String networkID = SerialUtil.toHexString(record.getNetworkInfo().networkID);
        String channel = Integer.toString(record.getNetworkInfo().channel);
        record.LOG.debug("Network {} on channel {}.", networkID, channel);
    }
}
