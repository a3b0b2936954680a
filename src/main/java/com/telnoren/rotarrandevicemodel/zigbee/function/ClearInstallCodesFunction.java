/*
 * Asks the network builder to clear the install codes on one connection and returns the started
 * record straight away, ignoring any function parameters. When the operation completes, the
 * callback turns the NetworkInstallCodeInfo built from the completed record into JSON and stores
 * it as the function's result string.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectdevice.zigbee.NetworkInstallCodeInfo;
import com.telnoren.rapidconnectdevice.zigbee.NetworkInstallCodeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;

/**
 * ClearInstallCodes function allows application to clear install codes from the network.
 *
 */
public class ClearInstallCodesFunction extends DeviceFunction<NetworkInstallCodeRecord> {

    public final static String NAME = "Clear Install Codes";

    /**
     * Builder that performs the clear operation; it and the connection are fixed at construction
     * and used on every call.
     */
    public final ZigbeeNetworkBuilder networkManager;
    public final DeviceConnection connection;

    public ClearInstallCodesFunction(ZigbeeNetworkBuilder networkManager, DeviceConnection connection) {
        super(NAME);
        this.networkManager = networkManager;
        this.connection = connection;
    }

    @Override
    public NetworkInstallCodeRecord buildFunction(FunctionResult<NetworkInstallCodeRecord> functionResult) {
        // The lambda captures functionResult, so the result string is only set once the operation
        // completes, not when this method returns.
        return networkManager.clearNetworkInstallCodes(connection, completeRecord -> {
            // The completed record is passed as both of the first two arguments, with the label
            // "NetworkInstallCodeInfo".
            String networkInstallCodeInfoJson = gson.toJson(NetworkInstallCodeInfo.getNetworkInstallCodeInfo(completeRecord,
                    completeRecord, "NetworkInstallCodeInfo"));
            functionResult.setFunctionResultString(networkInstallCodeInfoJson);
        });
    }
}
