package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.dialoguefactory.NetworkRecord;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;

/**
 * This Function is used to form a network using the EZ mode. It is carried out by the
 * {@link ZigbeeNetworkBuilder} passed to the constructor.
 */
public class NetworkFormEZModeFunction extends DeviceFunction<NetworkRecord> {

    /**
     * This is the name the function is registered under. It differs from the class name.
     */
    public static final String NAME = "Network Formation";

    public final ZigbeeNetworkBuilder networkManager;
    public final DeviceConnection connection;

    /**
     * Tells a Rapid Connect device to form a network.
     */
    public NetworkFormEZModeFunction(ZigbeeNetworkBuilder networkManager, DeviceConnection connection) {
        super(NAME);
        this.networkManager = networkManager;
        this.connection = connection;
    }

    @Override
    public NetworkRecord buildFunction(FunctionResult<NetworkRecord> functionResult) throws InvalidParameterException {
        // Takes no parameters. The callback only logs the formed network.
        return networkManager.formEZModeNetwork(connection, NetworkFormEZModeFunction::formEZModeNetworkCallback);
    }

    /**
     * Static because it uses only the record. It logs the network ID in hex along with the
     * channel.
     */
    private static void formEZModeNetworkCallback(NetworkRecord record) {
        String networkID = SerialUtil.toHexString(record.getNetworkInfo().networkID);
        String channel = Integer.toString(record.getNetworkInfo().channel);
        record.LOG.debug("Network {} on channel {}.", networkID, channel);
    }
}
