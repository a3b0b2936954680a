/*
 * Reads the network security policy over the device connection and returns the builder's record.
 * In the builder's callback, it serialises a NetworkSecurityPolicyInfo built from that record to
 * JSON and stores it as the function result string.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectdevice.zigbee.NetworkSecurityPolicyInfo;
import com.telnoren.rapidconnectdevice.zigbee.NetworkSecurityPolicyRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;

public class ReadSecurityPolicyFunction extends DeviceFunction<NetworkSecurityPolicyRecord>{
    public static final String NAME = "Read Network Security Policy";

    public final ZigbeeNetworkBuilder networkManager;

    public final DeviceConnection connection;

    public ReadSecurityPolicyFunction(ZigbeeNetworkBuilder networkManager,
                               DeviceConnection connection) {
        super(NAME);
        this.networkManager = networkManager;
        this.connection = connection;
    }

    @Override
    public NetworkSecurityPolicyRecord buildFunction(
            FunctionResult<NetworkSecurityPolicyRecord> functionResult) {
        // The same record object fills the first two arguments of getNetworkSecurityPolicyInfo,
        // together with a fixed label string. Parameters are not read, and the JSON is set only
        // when the builder invokes the callback.
        return networkManager.readNetworkSecurityPolicy(connection,
                record -> functionResult.setFunctionResultString(gson.toJson(
                        NetworkSecurityPolicyInfo.getNetworkSecurityPolicyInfo(record,
                                record,
                                "NetworkSecurityPolicyInfo"
                ))));
    }
}
