/*
 * Builds a channel mask from optional JSON parameters and asks the ZigbeeNetworkBuilder to join a
 * network with it, passing no PAN ID and the JOIN_TIMEOUT_MS timeout. Parsing and the join request
 * share one try block, so errors of the caught types from either one become
 * InvalidParameterException. The callback logs the joined network's hex ID and channel.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.telnoren.dialoguefactory.NetworkRecord;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.serial.types.Bitmap32;
import com.telnoren.serial.types.PanId;

/**
 * This Function joins a network, optionally on the channel mask given as a hex string in the
 * JSON function parameters.
 */
public class NetworkJoinFunction extends DeviceFunction<NetworkRecord> {

    public static final String networkJoinName = "Join Network";
    public static final int JOIN_TIMEOUT_MS = 30000;

    public final ZigbeeNetworkBuilder networkManager;
    public final DeviceConnection connection;

    /**
     * Tells a Rapid Connect device to join a network.
     */
    public NetworkJoinFunction(ZigbeeNetworkBuilder networkManager, DeviceConnection connection) {
        super(networkJoinName);
        this.networkManager = networkManager;
        this.connection = connection;
    }

    @Override
    public NetworkRecord buildFunction(FunctionResult<NetworkRecord> functionResult) throws InvalidParameterException {

        try {
            // Same fixed default mask as NetworkFormFunction; it is kept when the parameters are
            // null, empty or have no channel key.
            Bitmap32 channelMask = new Bitmap32(new byte[]{0x00, (byte) 0xF8, (byte) 0xFF, (byte) 0x07});

            JsonObject jObj = gson.fromJson(functionResult.functionParameters, JsonObject.class);
            if (jObj != null) {
                JsonElement jElement = jObj.get("channel");
                if (jElement != null) {
                    // The channel value is read as a string and converted to bytes by SerialUtil.
                    // It replaces the default mask outright rather than being combined with it.
                    byte[] ba = SerialUtil.toByteArray(jElement.getAsString());
                    channelMask = new Bitmap32(ba);
                }
            }

            // A null PAN ID is passed on every call; no parameter key can set it.
            PanId shortPanId = null;
            return networkManager.joinNetwork(connection, channelMask, shortPanId, JOIN_TIMEOUT_MS, NetworkJoinFunction::joinNetworkCallback);
        } catch (JsonParseException | IllegalArgumentException | ClassCastException ex) {
            // The raw parameter string goes into the message, and the original exception is kept
            // as the cause.
            String message = String.format("Error While Parsing Parameters '%s' For Function '%s'", functionResult.functionParameters, networkJoinName);
            throw new InvalidParameterException(message, ex);
        }
    }

    private static void joinNetworkCallback(NetworkRecord record) {
        record.LOG.debug("Joined network {} on channel {}.", SerialUtil.toHexString(record.getNetworkInfo().networkID), record.getNetworkInfo().channel);
    }
}
