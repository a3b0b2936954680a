/*
 * Turns optional JSON parameters into a channel mask and, when both are given, a PAN ID and an
 * extended PAN ID, then asks the ZigbeeNetworkBuilder to form a network with them. buildFunction
 * picks between the two formNetwork overloads. Any failure of the caught types, including one from
 * formNetwork itself, is rethrown as InvalidParameterException. The static callback only logs the
 * resulting network ID and channel.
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
import com.telnoren.rotarrandevicemodel.jsonsupport.NetworkChannel;
import com.telnoren.rotarrandevicemodel.jsonsupport.NetworkExtendedPanId;
import com.telnoren.rotarrandevicemodel.jsonsupport.NetworkPanId;
import com.telnoren.serial.types.Bitmap32;
import com.telnoren.serial.types.ExtendedPanId;
import com.telnoren.serial.types.PanId;

/**
 * This Function forms a network, optionally with a channel mask, PAN ID and extended PAN ID
 * taken from the JSON function parameters.
 */
public class NetworkFormFunction extends DeviceFunction<NetworkRecord> {

    public static final String NAME = "Form Network";

    public final ZigbeeNetworkBuilder networkManager;
    public final DeviceConnection connection;

    /**
     * Tells a Rapid Connect device to form a network.
     */
    public NetworkFormFunction(ZigbeeNetworkBuilder networkManager, DeviceConnection connection) {
        super(NAME);
        this.networkManager = networkManager;
        this.connection = connection;
    }

    @Override
    public NetworkRecord buildFunction(FunctionResult<NetworkRecord> functionResult) throws InvalidParameterException {
        try {
            // Default mask built from four fixed bytes. It is used unchanged when the parameters
            // are null or empty, because Gson then returns no JsonObject.
            Bitmap32 channelMask = new Bitmap32(new byte[]{0x00, (byte) 0xF8, (byte) 0xFF, (byte) 0x07});
            JsonObject jObj = gson.fromJson(functionResult.functionParameters, JsonObject.class);

            if (jObj != null) {
                JsonElement panIdElement = jObj.get("panId");
                JsonElement extendedPanIdElement = jObj.get("extendedPanId");

                // With JSON present, the default mask is replaced by the mask NetworkChannel reads
                // from the same string.
                if ((functionResult.functionParameters != null) && !functionResult.functionParameters.isEmpty()) {
                    NetworkChannel networkChannel = NetworkChannel.fromJSON(functionResult.functionParameters);
                    channelMask.setValue(networkChannel.getChannelMask().getValue());

                    // The PAN values are used only as a pair. With just panId, or just
                    // extendedPanId, both are ignored and the network is formed through the
                    // shorter overload below, still with the parsed mask.
                    if ((panIdElement != null) && (extendedPanIdElement != null)) {
                        NetworkPanId networkPanId = NetworkPanId.fromJSON(functionResult.functionParameters);
                        PanId panId = networkPanId.getShortPanId();

                        NetworkExtendedPanId networkExtendedPanId = NetworkExtendedPanId.fromJSON(functionResult.functionParameters);
                        ExtendedPanId extendedPanId = networkExtendedPanId.getExtendedPanId();

                        return networkManager.formNetwork(connection, channelMask, NetworkFormFunction::formNetworkCallback, panId, extendedPanId);
                    }
                }
            }

            return networkManager.formNetwork(connection, channelMask, NetworkFormFunction::formNetworkCallback);
        } catch (JsonParseException | IllegalArgumentException | ClassCastException ex) {
            // The message quotes the raw parameter string, and the cause is kept on the new
            // exception.
            String message = String.format("Error While Parsing Parameters '%s' For Function '%s'", functionResult.functionParameters, NAME);
            throw new InvalidParameterException(message, ex);
        }
    }

    /**
     * Logs the network ID as hex and the channel number from the record's network info.
     */
    private static void formNetworkCallback(NetworkRecord record) {
        String networkID = SerialUtil.toHexString(record.getNetworkInfo().networkID);
        String channel = Integer.toString(record.getNetworkInfo().channel);
        record.LOG.debug("Network {} on channel {}.", networkID, channel);
    }
}
