package com.telnoren.gatewayapi.entity;

import com.telnoren.dialogues.DialogueManager;
import com.telnoren.gatewayapi.PropertyCommandData;
import com.telnoren.gatewayapi.exception.ExceptionCode;
import com.telnoren.gatewayapi.exception.ExceptionUtils;
import com.telnoren.gatewayapi.exception.InvalidInputException;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.RapidConnectRemoteDeviceModel;
import com.telnoren.rotarrandevicemodel.jsonsupport.PropertyNames;
import com.telnoren.rotarrandevicemodel.zigbee.function.ThermostatFunction;
import com.telnoren.rotarrandevicemodel.zigbee.property.FanModeProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.LocalTemperatureProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.OccupiedCoolingSetpointProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.OccupiedHeatingSetpointProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.RunningModeProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.SystemModeProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import belrarix.zigbee.zcl.cluster.FanControl;
import belrarix.zigbee.zcl.cluster.Thermostat;

/**
 * A Zigbee thermostat: system and fan mode, occupied setpoints, running mode, and relative
 * setpoint adjustment.
 */
public class ThermostatDevice extends ZigbeeDevice {
    /**
     * Sent as the function name parameter in every setpoint adjustment request.
     */
    private final String SETPOINT = PropertyNames.ThermostatFunctionInfo.SETPOINT_MODE.toString();

    public ThermostatDevice(DeviceModel deviceModel, DeviceConnectionType deviceConnectionType, DialogueManager dialogueManager, Executor clientExecutor) {
        super(deviceModel, deviceConnectionType, dialogueManager, clientExecutor);
    }

    /**
     * Gets the current SystemModeProperty of the thermostat.
     * @return current SystemModeProperty.
     */
    public CompletableFuture<Property> readSystemMode() {
        return getProperty(SystemModeProperty.NAME);
    }

    /**
     * Gets the cached SystemModeProperty of the thermostat with whatever was stored as the lastKnownState from the last time this device was read.
     * @return current SystemModeProperty. Will be empty if it was never read after initial discovery
     */
    public Optional<Property> readCachedSystemMode() {
        return getCachedProperty(SystemModeProperty.NAME);
    }

    /**
     * Changes the SystemMode of the Thermostat.
     * @param systemMode new system mode
     * @return a CompletableFuture populated with the new property state
     */
    public PropertyCommandData changeSystemMode(Thermostat.SystemModeEnum systemMode) {

        // A null systemMode throws NullPointerException from toString() before any property update
        // is sent.
        Property systemModeProperty = new Property(SystemModeProperty.NAME, "systemModeEnum", systemMode.toString());

        return updateProperty(systemModeProperty);
    }

    /**
     * Gets the current FanModeProperty of the thermostat.
     * @return current FanModeProperty.
     */
    public CompletableFuture<Property> readFanMode() {
        return getProperty(FanModeProperty.NAME);
    }

    /**
     * Gets the cached FanModeProperty of the thermostat.
     * @return current FanModeProperty.
     */
    public Optional<Property> readCachedFanMode() {
        return getCachedProperty(FanModeProperty.NAME);
    }

    /**
     * Changes the Fan Mode of the Thermostat.
     * @param fanMode new fan mode
     * @return a CompletableFuture populated with the new property state
     */
    public PropertyCommandData changeFanMode(FanControl.FanModeEnum fanMode) {

        // A null fanMode throws NullPointerException from toString() before any property update is
        // sent.
        Property fanModeProperty = new Property(FanModeProperty.NAME, "fanModeEnum", fanMode.toString());

        return updateProperty(fanModeProperty);
    }

    /**
     * Gets the current OccupiedCoolingSetpoint of the thermostat.
     * @return current OccupiedCoolingSetpointProperty.
     */
    public CompletableFuture<Property> readOccupiedCoolingSetpoint() {
        return getProperty(OccupiedCoolingSetpointProperty.NAME);
    }

    /**
     * Gets the current OccupiedHeatingSetpoint of the thermostat.
     * @return current OccupiedHeatingSetpointProperty.
     */
    public CompletableFuture<Property> readOccupiedHeatingSetpoint() {
        return getProperty(OccupiedHeatingSetpointProperty.NAME);
    }

    /**
     * Gets the cached OccupiedCooling/HeatingSetpoint of the thermostat.
     * @return current OccupiedCooling/HeatingSetpointProperty.
     */
    public Optional<Property> readCachedOccupiedSetpoint(Thermostat.SetpointModeEnum setpoint) {
        // Every value other than COOL, null included, selects the heating setpoint.
        return setpoint == Thermostat.SetpointModeEnum.COOL ? getCachedProperty(OccupiedCoolingSetpointProperty.NAME) : getCachedProperty(OccupiedHeatingSetpointProperty.NAME);
    }

    /**
     * Sets the OccupiedCoolingSetpoint of the Thermostat.
     * @return a CompletableFuture populated with the new property state
     */
    public PropertyCommandData setOccupiedCoolingSetpoint(double temperature) {
        // The temperature is sent as Double.toString text, so 22 becomes "22.0" and 21.5 becomes
        // "21.5".
        Property property = new Property(OccupiedCoolingSetpointProperty.NAME, "celsius", Double.toString(temperature));
        return updateProperty(property);
    }

    /**
     * Sets the OccupiedHeatingSetpoint of the Thermostat.
     * @return a CompletableFuture populated with the new property state
     */
    public PropertyCommandData setOccupiedHeatingSetpoint(double temperature) {
        Property property = new Property(OccupiedHeatingSetpointProperty.NAME, "celsius", Double.toString(temperature));
        return updateProperty(property);
    }

    /**
     * Adjusts OccupiedCooling/HeatingSetpoint of the Thermostat.
     * @return a CompletableFuture populated with the remote devices response
     */
    public CompletableFuture<String> adjustOccupiedSetpoint(Thermostat.SetpointModeEnum setpoint, double amount) {

        // Provided in Celsius, sent in tenths of a degree
        amount *= 10.0;

        // The check runs after scaling, so the limit is ±12.7 °C. Out-of-range input gives a
        // failed future, not an exception.
        if (amount < -127.0 || amount > 127.0) {
            return ExceptionUtils.exceptionalFuture(ExceptionCode.PARAMETER_OUT_OF_RANGE, "Should be between -12.7 and 12.7");
        }

        // The int cast truncates toward zero: 1.55 becomes 15.5 and then 15, and -0.35 becomes -3.
        return callAdjustSetpointCommad(SETPOINT, setpoint.toString(), Integer.toString((int) amount));
    }

    /**
     * Gets the current RunningModeProperty of the thermostat.
     * @return current RunningModeProperty.
     */
    public CompletableFuture<Property> readRunningMode() {
        return getProperty(RunningModeProperty.NAME);
    }

    /**
     * Gets the cached RunningModeProperty of the thermostat.
     * @return current RunningModeProperty.
     */
    public Optional<Property> readCachedRunningMode() {
        return getCachedProperty(RunningModeProperty.NAME);
    }

    /**
     * Binds the Local Temperature property and configures default reporting for the device
     * @return a CompletableFuture populated with the remote devices response
     */
    @Override
    public CompletableFuture<String> enableDefaultReporting() throws IllegalStateException {

        if (!!!(deviceModel instanceof RapidConnectRemoteDeviceModel)) {
            return ExceptionUtils.exceptionalFuture(ExceptionCode.CONFIGURE_REPORTING_ERROR, "Device is not a remote network device");
        }

        try {
            Optional<String> gatewayIdOptional = getConnectedGatewayId();

            // With no gateway this throws synchronously instead of returning a failed future.
            if (!!!gatewayIdOptional.isPresent()) {
                throw new IllegalStateException("Device is not connected to any network");
            }

            String gatewayId = gatewayIdOptional.get();

            //bind Local Temp
            CompletableFuture<String> bindCmd = bindDevice(gatewayId, LocalTemperatureProperty.NAME.toString());

            // Configure reporting runs only after a case-insensitive "success" from the bind.
            return bindCmd.thenCompose(result -> {
               try {
                   if (!!!result.equalsIgnoreCase("success")) {
                       throw new CompletionException(new Throwable("Bind to Local Temperature property did not succeed"));
                   } else {
                       //configure reporting for Local Temp
                       List<Parameter> localTempParams = new ArrayList<>();
                       localTempParams.add(new Parameter("Direction", "0x00"));
                       localTempParams.add(new Parameter("Min Reporting Interval", "0x0000"));
                       localTempParams.add(new Parameter("Max Reporting Interval", "0x012C"));
                       return configureReporting(LocalTemperatureProperty.NAME.toString(), localTempParams);
                   }
               } catch (Exception e) {
                   // Any exception in this stage, including one from configureReporting, comes out
                   // with the bind failure message.
                   throw new CompletionException(new Throwable("Bind to Local Temperature property did not succeed"));
               }
            }).thenCompose(result -> {
                // A null or non-"success" configure result fails the returned future.
                if (result == null || !!!result.equalsIgnoreCase("success")) {
                    throw new CompletionException(new Throwable("Configure reporting for Local Temperature property did not succeed"));
                }

                CompletableFuture<String> returnValue = new CompletableFuture<>();
                returnValue.complete(result);
                return returnValue;
            });

        } catch (InvalidInputException | NoSuchElementException ex) {
            // Errors raised while finding the gateway or starting the bind reach the caller
            // synchronously as IllegalStateException.
            throw new IllegalStateException(ex.getMessage());
        }
    }

    // Private
    private CompletableFuture<String> callAdjustSetpointCommad(String name, String mode, String amount) {
        // Builds the same name/parameters layout as FunctionObject.toJson, with four parameters:
        // action=write, name, setpoint mode and amount.
        String jsonParam = String.format(
                "{\"%s\":\"%s\"," +
                        "\"%s\":{\"%s\":\"%s\", " +
                        "\"%s\":\"%s\", " +
                        "\"%s\":\"%s\", " +
                        "\"%s\":\"%s\"}" +
                        "}",

                FunctionObject.NAME, ThermostatFunction.NAME,
                FunctionObject.PARAMETERS, PropertyNames.DeviceFunctionInfo.ACTION.toString(), PropertyNames.DeviceFunctionInfo.WRITE.toString(),
                PropertyNames.DeviceFunctionInfo.NAME.toString(), name,
                PropertyNames.ThermostatFunctionInfo.SETPOINT_MODE_PARAM.toString(), mode,
                PropertyNames.ThermostatFunctionInfo.AMOUNT_PARAM.toString(), amount);

        try {
            return callFunction(jsonParam);
        } catch (InvalidInputException e) {
            // The exception is logged and turned into a failed future, so callers never see
            // InvalidInputException thrown.
            LOG.error("", e);
            return ExceptionUtils.exceptionalFuture(ExceptionCode.FAILED, "Could not call Adjust Setpoint Command");
        }
    }
}
