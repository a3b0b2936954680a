package com.telnoren.gatewayapi.entity;

import com.telnoren.dialogues.DialogueManager;
import com.telnoren.gatewayapi.PropertyCommandData;
import com.telnoren.gatewayapi.exception.ExceptionCode;
import com.telnoren.gatewayapi.exception.ExceptionUtils;
import com.telnoren.gatewayapi.exception.InvalidInputException;
import belrarix.utilities.SerialUtil;
import belrarix.zigbee.zcl.cluster.LevelControl;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.RapidConnectRemoteDeviceModel;
import com.telnoren.rotarrandevicemodel.jsonsupport.PropertyNames;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

/**
 * A Zigbee light driven through on/off and level commands. Levels are percentages at the API and
 * 0-254 on the wire.
 */
public class LightDevice extends ZigbeeDevice {
    // Light specific constants
    public static final int MIN_LEVEL_PERCENTAGE = 0;
    public static final int MAX_LEVEL_PERCENTAGE = 100;
    public static final double MAX_LEVEL_PERCENTAGE_DOUBLE = 100.0;
    public static final int MAX_LEVEL_DECIMAL = 0xFE; // 0-254
    /**
     * Converts transition time from tenths of a second to milliseconds: 1 tenth = 100 ms.
     */
    public static final long MILLISECOND_MULTIPLIER = 100;
    public static final int MIN_LEVEL_TRANSITION_TIME = 0;
    /**
     * The largest value that fits in the two payload bytes that hold the transition time.
     */
    public static final int MAX_LEVEL_TRANSITION_TIME = 0xFFFF;
    public static final int FIXED_DELAY = 100; // Extra delay in ms before the level is read back after a transition


    public LightDevice(DeviceModel deviceModel, DeviceConnectionType deviceConnectionType, DialogueManager dialogueManager, Executor clientExecutor) {
        super(deviceModel, deviceConnectionType, dialogueManager, clientExecutor);
    }

    /**
     * Turns a device on.
     * @return the command data of the property update
     */
    public PropertyCommandData on() {
        return updateProperty(createOnOffProperty(true));

    }

    /**
     * Turns a device off.
     * @return the command data of the property update
     */
    public PropertyCommandData off() {
        return updateProperty(createOnOffProperty(false));

    }

    /**
     * Creates a Property object that contains the onOff command and onOff state
     * @param on true = on, false = off
     * @return the onOff property
     */
    private Property createOnOffProperty(boolean on) {
        // %b gives the literal strings "true" or "false" as the property value.
        String value = String.format("%b", on);

        return new Property(PropertyNames.OnOffPropertyInfo.NAME.toString(), PropertyNames.OnOffPropertyInfo.TYPE.toString(), value);
    }

    /**
     * Reads the level of the device by transmitting the the actual value from the remote device
     * @return the level of the device
     */
    public CompletableFuture<Property> readLevel() {
        return getProperty(PropertyNames.LevelPropertyInfo.NAME.toString());
    }

    /**
     * Gets the cached level of the device
     * @return the level of the device
     */
    public Optional<Property> readCachedLevel() {
        return getCachedProperty(PropertyNames.LevelPropertyInfo.NAME.toString());
    }

    /**
     * Moves to a level in percentage (0 - 100) at the fastest possible level speed
     * @param levelPercentage the desired level
     * @return a CompletableFuture populated with the new property state
     */
    public PropertyCommandData moveToLevel(int levelPercentage) {

        return moveToLevel(levelPercentage, 0);
    }

    /**
     * Moves to a level in percentage (0 - 100) over the given transition time (in tenths of a second)
     * @param levelPercentage the desired level
     * @param transitionTime the transition time (0 - 65535)
     * @return a CompletableFuture populated with the new property state or at time of request (depending on the
     * response model of the remote device
     */
    public PropertyCommandData moveToLevel(int levelPercentage, int transitionTime) {
        // Both checks throw synchronously, before any bind or command is started.
        if (levelPercentage < MIN_LEVEL_PERCENTAGE || levelPercentage > MAX_LEVEL_PERCENTAGE) {
            throw new IllegalArgumentException("Level Must Be Between " + MIN_LEVEL_PERCENTAGE + " and " + MAX_LEVEL_PERCENTAGE);
        }

        if (transitionTime < MIN_LEVEL_TRANSITION_TIME || transitionTime > MAX_LEVEL_TRANSITION_TIME) {
            throw new IllegalArgumentException("Transition Time Must Be Between " + MIN_LEVEL_TRANSITION_TIME + " and " + MAX_LEVEL_TRANSITION_TIME);
        }

        int finalTransitionTime = transitionTime;

        // Bind and reporting setup runs on every move. If any of it fails, the returned future
        // fails and no level command is sent.
        CompletableFuture<Property> response = bindLevelAndConfigureReporting().thenCompose(result -> {

            byte[] payload = new byte[3];


            // Scales a percentage to 0-254: 50 gives 0.5 * 254 = 127, and 100 gives 254 (0xFE)
            // after the cast to byte.
            payload[0] = (byte)((levelPercentage / MAX_LEVEL_PERCENTAGE_DOUBLE) * MAX_LEVEL_DECIMAL);
            // Copies only the first two bytes of the SerialUtil encoding into payload[1..2].
            System.arraycopy(SerialUtil.toByteArray(finalTransitionTime), 0, payload, 1, 2);

            return sendZclCommand(LevelControl.Command.MOVE_TO_LEVEL.getCommandID(), payload, LevelControl.ID, 0, true, true, false);
        }).thenCompose(result -> {
            // Each call makes its own Timer. Cancelling it inside run() ends its thread after the
            // single read-back.
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    readAttribute(LevelControl.ID, LevelControl.Attribute.CURRENT_LEVEL.getID());

                    t.cancel();
                }
            }, finalTransitionTime* MILLISECOND_MULTIPLIER + FIXED_DELAY);

            // Completes at once with the command result; the delayed read-back is neither awaited
            // nor returned.
            CompletableFuture<Property> returnValue = new CompletableFuture<>();
            returnValue.complete(result);
            return returnValue;
        });

        return new PropertyCommandData(response);
    }

    /**
     * Binds and configures reporting for the Level property on the light device.
     * @return a CompletableFuture populated with the remote devices response
     */
    private CompletableFuture<String> bindLevelAndConfigureReporting() {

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

            //bind level
            CompletableFuture<String> bindCmdLevel = bindDevice(gatewayId, PropertyNames.LevelPropertyInfo.NAME.toString());

            return bindCmdLevel.thenCompose(result -> {
                try {
                   // Only a case-insensitive "success" goes on to configure reporting. A null
                   // result throws here and is wrapped by the catch below.
                   if (!!!result.equalsIgnoreCase("success")) {
                       throw new CompletionException(new Throwable("Bind to Level property did not succeed"));
                   } else {
                       //configure reporting for level
                       List<Parameter> levelParams = new ArrayList<>();
                       levelParams.add(new Parameter("Direction", "0x00"));
                       levelParams.add(new Parameter("Min Reporting Interval", "0x0000"));
                       levelParams.add(new Parameter("Max Reporting Interval", "0x012C"));

                       return configureReporting(PropertyNames.LevelPropertyInfo.NAME.toString(), levelParams);
                   }
                } catch (Exception e) {
                    // Wrapping makes any failure in this stage fail the composed future.
                    throw new CompletionException(e);
                }
            });

        } catch (InvalidInputException ex) {
            // Only InvalidInputException raised while starting the bind is converted here. Later
            // failures arrive through the future.
            throw new IllegalStateException(ex.getMessage());
        }
    }

    /**
     * Binds to Level and On/Off Clusters and configures default reporting for the device
     * @return a CompletableFuture populated with the remote devices response
     */
    @Override
    public CompletableFuture<String> enableDefaultReporting() throws IllegalStateException {

        if (!!!(deviceModel instanceof RapidConnectRemoteDeviceModel)) {
            return ExceptionUtils.exceptionalFuture(ExceptionCode.CONFIGURE_REPORTING_ERROR, "Device is not a remote network device");
        }

        try {
            Optional<String> gatewayIdOptional = getConnectedGatewayId();

            if (!!!gatewayIdOptional.isPresent()) {
                throw new IllegalStateException("Device is not connected to any network");
            }

            String gatewayId = gatewayIdOptional.get();

            //bind on/off
            CompletableFuture<String> bindCmdOnOff = bindDevice(gatewayId, PropertyNames.OnOffPropertyInfo.NAME.toString());

            // Runs four stages in a fixed order: bind on/off, configure on/off, bind level,
            // configure level. Each stage needs "success" from the one before, and the first
            // failure stops the rest.
            return bindCmdOnOff.thenCompose(result -> {
               try {
                   if (!!!result.equalsIgnoreCase("success")) {
                       throw new CompletionException(new Throwable("Bind to OnOff property did not succeed"));
                   } else {
                       //configure reporting for on/off
                       List<Parameter> onOffParams = new ArrayList<>();
                       onOffParams.add(new Parameter("Direction", "0x00"));
                       onOffParams.add(new Parameter("Min Reporting Interval", "0x0000"));
                       onOffParams.add(new Parameter("Max Reporting Interval", "0x012C"));
                       return configureReporting(PropertyNames.OnOffPropertyInfo.NAME.toString(), onOffParams);
                   }
               } catch (Exception e) {
                   throw new CompletionException(e);
               }
            }).thenCompose(result -> {
                try {
                    if (!!!result.equalsIgnoreCase("success")) {
                        throw new CompletionException(new Throwable("Configure reporting to OnOff property did not succeed"));
                    } else {
                        //bind level
                        return bindDevice(gatewayId, PropertyNames.LevelPropertyInfo.NAME.toString());
                    }
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }).thenCompose(result -> {
                try {
                    if (!!!result.equalsIgnoreCase("success")) {
                        throw new CompletionException(new Throwable("Bind to Level property did not succeed"));
                    } else {
                        //configure reporting for level
                        List<Parameter> levelParams = new ArrayList<>();
                        levelParams.add(new Parameter("Direction", "0x00"));
                        levelParams.add(new Parameter("Min Reporting Interval", "0x0000"));
                        levelParams.add(new Parameter("Max Reporting Interval", "0x012C"));

                        return configureReporting(PropertyNames.LevelPropertyInfo.NAME.toString(), levelParams);
                    }
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }).thenCompose(result -> {
                // Only this last stage checks for null explicitly. In earlier stages a null result
                // throws inside the try and is wrapped.
                if (result == null || !!!result.equalsIgnoreCase("success")) {
                    throw new CompletionException(new Throwable("Configure reporting to Level property did not succeed"));
                }

                CompletableFuture<String> returnValue = new CompletableFuture<>();
                returnValue.complete(result);
                return returnValue;
            });

        } catch (InvalidInputException | NoSuchElementException ex) {
            // Errors raised while finding the gateway or starting the first bind reach the caller
            // synchronously as IllegalStateException.
            throw new IllegalStateException(ex.getMessage());
        }
    }
}
