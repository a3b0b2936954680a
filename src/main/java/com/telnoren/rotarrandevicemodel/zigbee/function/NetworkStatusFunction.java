/*
 * Reads the current network status over the device connection and returns the builder's record.
 * Once the builder calls back, it stores a JSON object holding only the network's channel as the
 * function result string.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.google.gson.JsonObject;
import com.telnoren.dialoguefactory.NetworkRecord;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;

public class NetworkStatusFunction extends DeviceFunction<NetworkRecord> {

    public static final String NAME = "Network Status";
    public static final String CHANNEL_FIELD = "channel";

    public final ZigbeeNetworkBuilder networkManager;

    public final DeviceConnection connection;

    public NetworkStatusFunction(ZigbeeNetworkBuilder networkManager,
                                 DeviceConnection connection) {
        super(NAME);
        this.networkManager = networkManager;
        this.connection = connection;
    }

    @Override
    public NetworkRecord buildFunction(
            FunctionResult<NetworkRecord> functionResult) {
        return networkManager.getNetworkStatus(connection, record -> {
            JsonObject resultsObject = new JsonObject();
            // For a network on channel 15 the result string becomes {"channel":15}; the function
            // parameters are never read.
            resultsObject.addProperty(CHANNEL_FIELD, record.getNetworkInfo().channel);
            functionResult.setFunctionResultString(resultsObject.toString());
        });
    }

}
