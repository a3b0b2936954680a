package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.rapidconnectconnections.DeviceConnection;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zigbee.NetworkInstallCodeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.jsonsupport.InstallCodeRequest;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.InstallCode;

/**
 * AddInstallCode function allows application to add an install code to the network.
 *
 */
public class AddInstallCodeFunction extends DeviceFunction<NetworkInstallCodeRecord> {

    public final static String NAME = "Add Install Code";

    public final ZigbeeNetworkBuilder networkManager;
    public final DeviceConnection connection;

    public AddInstallCodeFunction(ZigbeeNetworkBuilder networkManager, DeviceConnection connection) {
        super(NAME);
        this.networkManager = networkManager;
        this.connection = connection;
    }

    @Override
    public NetworkInstallCodeRecord buildFunction(FunctionResult<NetworkInstallCodeRecord> functionResult) {
        // Without parameters both strings stay empty and the request is still sent.
        String installCodeStr = "";
        String eui64Str = "";

        if (functionResult.functionParameters != null && !functionResult.functionParameters.isEmpty()) {
            // utilize InstallCodeRequest to parse out the parameters
            InstallCodeRequest installCodeRequest = InstallCodeRequest.fromJSON(functionResult.functionParameters);

            installCodeStr = installCodeRequest.getInstallCode();
            eui64Str = installCodeRequest.getEui64();
        }

        // The install code and the EUI-64 use different hex converters, so each value has to stay
        // with its own converter. The install code is given without its length byte.
        InstallCode installCode = new InstallCode();
        installCode.setValue(SerialUtil.hexStringToLSBByteArray(installCodeStr));
        return networkManager.addNetworkInstallCode(connection, AddInstallCodeFunction::installCodeCallback,
                installCode,
                new IEEEAddress(SerialUtil.hexStringToMSBByteArray(eui64Str)));
    }

    /**
     * Only logs the completed record at debug level. Unlike ClearInstallCodesFunction, it never
     * sets the function result string.
     */
    private static void installCodeCallback(NetworkInstallCodeRecord completeRecord) {
        String installCodeString = completeRecord.getInstallCodeInfo().installCode.toString();
        String eui64String = completeRecord.getInstallCodeInfo().eui64.toString();
        completeRecord.LOG.debug("installCode {}, eui64 {}.", installCodeString, eui64String);
    }
}
