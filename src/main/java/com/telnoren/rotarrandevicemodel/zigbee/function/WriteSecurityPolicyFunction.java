/*
 * Writes the network security policy's install-code joining and key exchange flags over the device
 * connection. Optional JSON parameters are parsed by NetworkSecurityPolicy.fromJSON to supply both
 * flags; otherwise freshly constructed Boolean values are sent. The static callback logs the two
 * flags as read back from the returned record.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectdevice.zigbee.NetworkSecurityPolicyRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.jsonsupport.NetworkSecurityPolicy;

public class WriteSecurityPolicyFunction extends DeviceFunction<NetworkSecurityPolicyRecord> {
    public static final String NAME = "Write Network Security Policy";

    public final ZigbeeNetworkBuilder networkManager;

    public final DeviceConnection connection;

    public WriteSecurityPolicyFunction(ZigbeeNetworkBuilder networkManager,
                                       DeviceConnection connection) {
        super(NAME);
        this.networkManager = networkManager;
        this.connection = connection;
    }

    @Override
    public NetworkSecurityPolicyRecord buildFunction(FunctionResult<NetworkSecurityPolicyRecord> functionResult) {

        com.telnoren.serial.types.Boolean joinByInstallCode = new com.telnoren.serial.types.Boolean();
        com.telnoren.serial.types.Boolean keyExchange = new com.telnoren.serial.types.Boolean();
        // With null or empty parameters the constructed defaults are sent; with any other text,
        // both flags are replaced by the parsed policy's getters, even if the JSON named only one.
        if ((functionResult.functionParameters != null)
                && (!functionResult.functionParameters.isEmpty())) {
            NetworkSecurityPolicy networkSecurityPolicy = NetworkSecurityPolicy.fromJSON(functionResult.functionParameters);
            joinByInstallCode = networkSecurityPolicy.getJoinByInstallCode();
            keyExchange = networkSecurityPolicy.getKeyExchange();
        }
        // The callback is passed before the two flags.
        return networkManager.writeNetworkSecurityPolicy(connection,
                WriteSecurityPolicyFunction::writePolicyCallback, joinByInstallCode, keyExchange);
    }

    private static void writePolicyCallback(NetworkSecurityPolicyRecord record) {
        // These values come from the record's security policy info, not from the flags that were
        // sent, and are logged through their toString forms.
        String joinByInstallCode = record.getSecurityPolicyInfo().getJoinByInstallCode().toString();
        String keyExchange = record.getSecurityPolicyInfo().getKeyExchange().toString();
        record.LOG.debug("joinByInstallCode {}, keyExchange {}.", joinByInstallCode, keyExchange);
    }

}
