/*
 * Reads an optional permit-join duration from JSON parameters and asks the ZigbeeNetworkBuilder to
 * open permit join on the connection for that long. The default, the parse and the request share
 * one try block, so failures of the caught types from any of them become
 * InvalidParameterException. The callback logs the network ID and channel.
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
import com.telnoren.serial.types.UInt8;

/**
 * This Function opens permit join on the network, for the duration given as "permitJoin" in the
 * JSON function parameters or 30 by default.
 */
public class NetworkOpenPermitJoinFunction extends DeviceFunction<NetworkRecord> {

    public static final String permitJoinName = "Open Permit Join";

    private final ZigbeeNetworkBuilder networkManager;
    private final DeviceConnection connection;

    /**
     * Tells a Rapid Connect device to open permit join.
     */
    public NetworkOpenPermitJoinFunction(ZigbeeNetworkBuilder networkManager, DeviceConnection connection) {
        super(permitJoinName);
        this.networkManager = networkManager;
        this.connection = connection;
    }

    @Override
    public NetworkRecord buildFunction(FunctionResult<NetworkRecord> functionResult) throws InvalidParameterException {
        try {
            // This default applies when the parameters are null or empty, or have no permitJoin
            // key.
            UInt8 permitJoinDuration = new UInt8((short) 30);
            JsonObject jObj = gson.fromJson(functionResult.functionParameters, JsonObject.class);
            if (jObj != null) {
                JsonElement jElement = jObj.get("permitJoin");
                if (jElement != null) {
                    // A non-numeric value such as "abc" makes getAsShort throw
                    // NumberFormatException, a subclass of IllegalArgumentException, which the
                    // catch below turns into InvalidParameterException.
                    permitJoinDuration = new UInt8(jElement.getAsShort());
                }
            }

            return networkManager.openPermitJoin(connection, permitJoinDuration, NetworkOpenPermitJoinFunction::permitJoinCallback);
        } catch (JsonParseException | IllegalArgumentException | ClassCastException ex) {
            // The message quotes the raw parameter string, so the rejected value shows in the
            // error.
            String message = String.format("Error While Parsing Parameters '%s' For Function '%s'", functionResult.functionParameters, permitJoinName);
            throw new InvalidParameterException(message, ex);
        }
    }

    /**
     * Logs the network ID from the record as hex and its channel once the permit-join dialogue
     * completes.
     */
    private static void permitJoinCallback(NetworkRecord record) {
        String networkID = SerialUtil.toHexString(record.getNetworkInfo().networkID);
        String channel = Integer.toString(record.getNetworkInfo().channel);
        record.LOG.debug("Network {} on channel {}.", networkID, channel);
    }
}
