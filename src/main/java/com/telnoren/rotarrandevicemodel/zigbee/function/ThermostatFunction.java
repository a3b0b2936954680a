package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.google.gson.JsonParseException;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceFunction;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.PropertyNames;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.Int8;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt8;

import java.util.Map;
import java.util.Optional;

import belrarix.zigbee.zcl.cluster.Thermostat;

/**
 * Network function for the Thermostat functionality
 * <p>
 * JSON parameters:
 * </p>
 * <ul>
 * <li>JSON with four parameters:
 * <ul>
 * <li>{@link PropertyNames.DeviceFunctionInfo#ACTION} -
 * {@link PropertyNames.DeviceFunctionInfo#WRITE}</li>
 * <li>{@link PropertyNames.DeviceFunctionInfo#NAME} -
 * {@link PropertyNames.ThermostatFunctionInfo#SETPOINT_MODE}</li>
 * <li>{@link PropertyNames.ThermostatFunctionInfo#SETPOINT_MODE_PARAM} - one of
 * {@link belrarix.zigbee.zcl.cluster.Thermostat.SetpointModeEnum}</li>
 * <li>{@link PropertyNames.ThermostatFunctionInfo#AMOUNT_PARAM} - signed 8-bit number</li>
 * </ul>
 * </li>
 * </ul>
 */
public class ThermostatFunction extends DeviceFunction<DialogueRecord> {
    public static final String NAME = PropertyNames.ThermostatFunctionInfo.NAME.toString();

    /**
     * Node id of the device to communicate with, obtained from the cluster descriptor passed into the
     * constructor.
     */
    private final NodeId id;

    /**
     * Endpoint ID of the device on our side of the connection.
     */
    private final UInt8 localEndpoint;

    /**
     * Endpoint ID of the device on the other side of the connection.
     */
    private final UInt8 endpointID;

    /**
     * Cluster ID of the cluster on the other device.
     */
    private final ClusterID clusterID;

    private final ZigbeeCommandBuilder commandBuilder;

    public ThermostatFunction(UInt8 localEndpoint,
                              ClusterDescriptor clusterDescriptor,
                              ZigbeeCommandBuilder commandBuilder) {
        super(NAME);
        // The node descriptor must carry a NodeId. Otherwise Optional.get throws
        // NoSuchElementException during construction.
        this.id = clusterDescriptor.simpleDescriptor.nodeDescriptor.getID(NodeId.class).get();
        this.localEndpoint = localEndpoint;
        this.endpointID = clusterDescriptor.simpleDescriptor.endpointId;
        this.clusterID = clusterDescriptor.clusterId;

        this.commandBuilder = commandBuilder;
    }

    @Override
    protected DialogueRecord buildFunction(FunctionResult<DialogueRecord> functionResult)
            throws InvalidParameterException {
        try {
            // Parsed into a raw Map, so Gson turns JSON numbers into Double. Reading such a value
            // as a String throws ClassCastException, which the outer catch reports. Callers should
            // therefore send every value, including the amount, as a JSON string.
            Map<String, String> parameters = gson.fromJson(functionResult.functionParameters, Map.class);
            if (parameters == null) {
                throw new JsonParseException("Empty function parameters");
            }

            // validate action
            String action = parameters.get(PropertyNames.DeviceFunctionInfo.ACTION.toString());

            // Only the write action is accepted, compared case-insensitively.
            if (!PropertyNames.DeviceFunctionInfo.WRITE.toString().equalsIgnoreCase(action)) {
                String message = String.format("Unknown action: '%s' For Parameter '%s'",
                        action, functionResult.functionParameters);
                throw new InvalidParameterException(message);
            }

            // validate name
            String name = parameters.get(PropertyNames.DeviceFunctionInfo.NAME.toString());

            // Only the setpoint-mode name is accepted, compared case-insensitively.
            if (!PropertyNames.ThermostatFunctionInfo.SETPOINT_MODE.toString().equalsIgnoreCase(name)) {
                String message = String.format("Unknown name: '%s' For Parameter '%s'",
                        name, functionResult.functionParameters);
                throw new InvalidParameterException(message);
            }

            // get the setpoint mode
            String modeString = parameters.get(PropertyNames.ThermostatFunctionInfo.SETPOINT_MODE_PARAM.toString());

            // get the amount
            String amountString = parameters.get(PropertyNames.ThermostatFunctionInfo.AMOUNT_PARAM.toString());
            Int8 amount;
            try {
                // Parsed as a short first, then wrapped in Int8. Non-numeric text raises
                // NumberFormatException, which gets the setpoint-specific message here rather than
                // the generic one below.
                short amountShort = Short.parseShort(amountString);
                amount = new Int8(amountShort);
            } catch (IllegalArgumentException ex) {
                String message = String.format(
                        "Error While Parsing Parameters For Setpoint '%s'",
                        functionResult.functionParameters);
                throw new InvalidParameterException(message, ex);
            }

            // lower or raise the setpoint on the thermostat
            byte[] payload = new byte[2];

            // set the amount
            payload[1] = amount.getBytes()[0];

            // set the setpoint mode
            Optional<Thermostat.SetpointModeEnum> setpointMode = Thermostat.SetpointModeEnum.getSetpointMode(modeString);
            // The amount is parsed before the mode, so a bad amount is reported even when the mode
            // is also unknown. An unknown mode only logs a warning and returns null without
            // throwing, so callers must handle a null record.
            if (setpointMode.isPresent()) {
                payload[0] = setpointMode.get().getValue();
            } else {
                LOG.warn("Unknown Setpoint Mode: \"{}\"", modeString);
                return null;
            }

            // The two-byte payload holds the setpoint mode in byte 0 and the signed amount in byte
            // 1.
            OctetString os = new OctetString();
            os.setValue(payload);
            // Only the low 8 bits of the command ID are kept, so it fits a UInt8.
            UInt8 commandID = new UInt8((short) (Thermostat.Command.SETPOINT_RAISE_LOWER.getID() & 0xFF));

            return commandBuilder.sendClusterSpecificZclUnicastNoZclResponseWithApsAck(id, endpointID, localEndpoint,
                    clusterID, commandID, os, "Thermostat function",
                    zclRecord -> functionResult.setFunctionResultString(gson.toJson(zclRecord)));
        } catch (JsonParseException | IllegalArgumentException | ClassCastException ex) {
            // Covers JSON syntax errors, ClassCastException from non-string map values, and
            // IllegalArgumentException from parsing.
            String message = String.format(
                    "Error While Parsing Parameters '%s' For Function '%s'",
                    functionResult.functionParameters, this.name);
            throw new InvalidParameterException(message, ex);
        }
    }
}
