/*
 * Runs a network scan over the device connection and returns the record that
 * ZigbeeNetworkBuilder.scanForNetworks gives back. Optional JSON parameters can override the
 * channel mask and the scan duration before both are passed to the builder. The static callback
 * logs each network that the finished scan reports. Any JSON, argument or cast error while reading
 * the parameters is rethrown as InvalidParameterException, carrying the raw parameter string.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.telnoren.dialoguefactory.NetworkInfo;
import com.telnoren.dialoguefactory.NetworkScanRecord;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.serial.types.Bitmap32;
import com.telnoren.serial.types.ScanDurationEnum;

public class NetworkScanFunction extends DeviceFunction<NetworkScanRecord> {

    public static final String networkScanName = "Scan For Networks";

    public final ZigbeeNetworkBuilder networkManager;

    public final DeviceConnection connection;

    public NetworkScanFunction(ZigbeeNetworkBuilder networkManager,
                               DeviceConnection connection) {
        super(networkScanName);
        this.networkManager = networkManager;
        this.connection = connection;
    }

    @Override
    public NetworkScanRecord buildFunction(
            FunctionResult<NetworkScanRecord> functionResult)
            throws InvalidParameterException {

        try {
            // These are the defaults used when the parameters are null, empty or leave out a key;
            // each key overrides only its own value.
            Bitmap32 channelMask = new Bitmap32(new byte[]{(byte) 0x00,
                    (byte) 0xf8, (byte) 0xff, (byte) 0x07});
            ScanDurationEnum scanDuration = new ScanDurationEnum((byte) 6);
            if ((functionResult.functionParameters != null)
                    && (!functionResult.functionParameters.isEmpty())) {
                // Uses the gson instance inherited from DeviceFunction; malformed text, or JSON
                // that is not an object, ends in one of the caught exceptions.
                JsonObject jObj = gson.fromJson(
                        functionResult.functionParameters, JsonObject.class);
                JsonElement jElement = jObj.get("channel");
                if (jElement != null) {
                    byte[] ba = SerialUtil.toByteArray(jElement.getAsString());
                    channelMask = new Bitmap32(ba);
                }
                jElement = jObj.get("scanDuration");
                if (jElement != null) {
                    // A numeric JSON value is narrowed to a byte, while a non-numeric string
                    // throws NumberFormatException, an IllegalArgumentException, which is
                    // rewrapped below.
                    scanDuration = new ScanDurationEnum(jElement.getAsByte());
                }
            }
            return networkManager.scanForNetworks(connection, channelMask,
                    scanDuration, NetworkScanFunction::scanNetworkCallback);

        } catch (JsonParseException | IllegalArgumentException
                | ClassCastException ex) {
            String message = String.format(
                    "Error While Parsing Parameters '%s' For Function '%s'",
                    functionResult.functionParameters, networkScanName);
            throw new InvalidParameterException(message, ex);
        }
    }

    /**
     * Static because it reads only the record it is given and logs through that record's own
     * logger; each network is logged at trace level with its ID in hex plus its channel, LQI and
     * RSSI.
     */
    private static void scanNetworkCallback(NetworkScanRecord record) {
        record.LOG.debug("Network Scan Complete.");
        for (NetworkInfo networkInfo : record.scanResults) {
            String networkID = SerialUtil.toHexString(networkInfo.networkID);
            String channel = Integer.toString(networkInfo.channel);
            record.LOG.trace("Network {} on channel {}, LQI: {}  RSSI: {}  .",
                    networkID, channel, networkInfo.getLQI(),
                    networkInfo.getRSSI());
        }
    }

}
