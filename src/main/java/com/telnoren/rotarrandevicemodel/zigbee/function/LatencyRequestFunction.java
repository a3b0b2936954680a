/*
 * Checks a JSON parameter that names a destination device, resolves that device to its NodeId, and
 * starts a latency request over the connection. buildFunction rejects each bad input with
 * InvalidParameterException before any request is sent. It then seeds the result string with an
 * empty LatencyInfo and lets the callback overwrite it when the record completes.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.google.gson.JsonParseException;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rapidconnectdevice.zigbee.LatencyInfo;
import com.telnoren.rapidconnectdevice.zigbee.LatencyRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeNetworkBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.serial.types.NodeId;

import java.util.Optional;
import java.util.function.Function;

public class LatencyRequestFunction extends DeviceFunction<LatencyRecord> {

    public static final String NAME = "Latency Request";

    private final ZigbeeNetworkBuilder networkManager;
    private final DeviceConnection connection;
    /**
     * Maps the destinationID string from the parameters to a DeviceModel; a null return is
     * reported as an unknown device.
     */
    private final Function<String, DeviceModel> deviceModelFunction;

    public LatencyRequestFunction(Function<String, DeviceModel> deviceModelFunction, ZigbeeNetworkBuilder networkManager, DeviceConnection connection)
            throws InvalidParameterException {
        super(NAME);
        this.networkManager = networkManager;
        this.connection = connection;
        this.deviceModelFunction = deviceModelFunction;
    }

    @Override
    public LatencyRecord buildFunction(FunctionResult<LatencyRecord> functionResult) throws InvalidParameterException {
        String functionParameters = functionResult.functionParameters;
        // Null and empty strings are rejected up front, since there is no destination to read from
        // them.
        if (functionParameters == null || functionParameters.isEmpty()) {
            throw new InvalidParameterException(String.format("Function Parameters Cannot Be Empty For %s", name));
        }
        LatencyRequestFunctionParameter parameter;
        try {
            // The JSON must carry a destinationID key, the field name that
            // LatencyRequestFunctionParameter serializes.
            parameter = gson.fromJson(functionParameters, LatencyRequestFunctionParameter.class);
        } catch (JsonParseException e) {
            throw new InvalidParameterException(String.format("Function Parameters Are Not Valid JSON For %s", name));
        }
        DeviceModel destinationDeviceModel = deviceModelFunction.apply(parameter.getDestinationID());
        if (destinationDeviceModel == null) {
            throw new InvalidParameterException("No Device With ID " + parameter.getDestinationID() + " exists.");
        }
        Optional<NodeId> destinationNodeId = destinationDeviceModel.getID(NodeId.class);
        if (!destinationNodeId.isPresent()) {
            throw new InvalidParameterException("Destination Device " + parameter.getDestinationID() + " Does Not Have a Node Id");
        }
        // While the request is pending, the result holds JSON for a fresh LatencyInfo; the
        // callback replaces it with the info built from the finished record.
        functionResult.setFunctionResultString(gson.toJson(new LatencyInfo()));
        return networkManager.getLatency(connection, destinationNodeId.get(), record -> functionResult.setFunctionResultString(gson.toJson(LatencyInfo.getLatencyInfo(record, record, "latencyinfo"))));
    }
}
