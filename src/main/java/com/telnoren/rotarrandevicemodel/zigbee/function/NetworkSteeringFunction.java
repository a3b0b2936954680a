/*
 * Starts network steering on the device connection through ZigbeeNetworkBuilder.steerNetwork and
 * returns the builder's record. The static callback only logs, at debug level, the network ID in
 * hex and the channel reported by that record.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.dialoguefactory.NetworkRecord;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;

public class NetworkSteeringFunction extends DeviceFunction<NetworkRecord> {

    public static final String networkSteeringName = "Start Network Steering";

    private final ZigbeeNetworkBuilder networkManager;

    private final DeviceConnection connection;

    public NetworkSteeringFunction(ZigbeeNetworkBuilder networkManager,
                                   DeviceConnection connection) {
        super(networkSteeringName);
        this.networkManager = networkManager;
        this.connection = connection;
    }

    @Override
    public NetworkRecord buildFunction(
            FunctionResult<NetworkRecord> functionResult)
            throws InvalidParameterException {

        // Function parameters are ignored, so every call steers the same way; nothing here throws
        // the declared InvalidParameterException.
        return networkManager.steerNetwork(connection,
                NetworkSteeringFunction::steeringCallback);
    }

    /**
     * Reads the network info from the record it receives and logs through that record's logger, so
     * it needs no instance state.
     */
    private static void steeringCallback(NetworkRecord record) {
        String networkID = SerialUtil.toHexString(
                record.getNetworkInfo().networkID);
        String channel = Integer.toString(record.getNetworkInfo().channel);
        record.LOG.debug("Network {} on channel {}.", networkID, channel);
    }

}
