/*
 * Runs an interactive console that connects a gateway client to a Zigbee serial port, then reads
 * one command per line from standard input and passes each one to the client or to a chosen
 * device. The port comes from the only command-line argument, or else from a prompt that repeats
 * until a connection succeeds or the user types q. The static client field is set once before the
 * command loop, and every command uses it. Some commands block for a bounded time on a future,
 * while others print their results in a callback that may run after the next prompt appears.
 */
package com.telnoren.gatewayapi.samples;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.telnoren.gatewayapi.CommandData;
import com.telnoren.gatewayapi.ConnectionInfo;
import com.telnoren.gatewayapi.GatewayClient;
import com.telnoren.gatewayapi.NetworkStatus;
import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.LightDevice;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.gatewayapi.exception.GatewayConnectionException;
import com.telnoren.gatewayapi.exception.InvalidInputException;

import java.util.Collection;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.LoggerFactory;

/**
 * Holds the one gateway client that every command branch of main shares. Its two helpers write
 * only to standard output, which is separate from the logback root logger that toggleLog controls.
 */
public class SampleIasZoneApp {

    /**
     * Set in main before the command loop starts, and stays null when main returns during
     * connection setup. The command branches use it without a null check, because the loop is only
     * reached once it is set.
     */
    static GatewayClient gw = null;

    /**
     * Only exactly one argument is taken as the port. Zero, two or more arguments all lead to the
     * interactive prompt, which then ignores the arguments.
     */
    public static void main(final String[] args) {
        // One scanner serves both the connection prompt and the command loop. It is closed on each
        // path that returns: q at the prompt, a failed argument port, and the q command.
        final Scanner scanner = new Scanner(System.in, "UTF-8");

        if (args.length != 1) {
            // try again, re-prompt
            while (true) {
                logger("Enter a serial port (i.e. /dev/ttyUSB0), or 'q' to exit:");
                final String input = scanner.nextLine();
                // The check ignores case, so Q also quits. Any other line, even an empty one, is
                // tried as a port name.
                if ("q".equalsIgnoreCase(input)) {
                    logger("Quitting...");
                    scanner.close();
                    return;
                }
                try {
                    // Building the client is what connects. A GatewayConnectionException leaves gw
                    // null and goes back to the prompt, while break leaves the loop with gw set.
                    gw = new GatewayClient(new ConnectionInfo(ConnectionInfo.ConnectionType.ZIGBEE_UART, input), new SampleDeviceEventHandler());
                    break;
                } catch (GatewayConnectionException e) {
                    logger("Could not connect or create GatewayClient, try again");
                }
            }
        } else {
            final String devicePort = args[0];
            try {
                // Unlike the prompt path, a port given as an argument gets a single attempt. On
                // failure main closes the scanner and returns.
                gw = new GatewayClient(new ConnectionInfo(ConnectionInfo.ConnectionType.ZIGBEE_UART, devicePort), new SampleDeviceEventHandler());
            } catch (GatewayConnectionException e) {
                logger("Could not connect or create GatewayClient with port: " + devicePort);
                scanner.close();
                return;
            }
        }

        // This array is only the help text that printCommands shows. The loop below matches input
        // against its own string literals, so a new command needs both a line here and a branch
        // there.
        final String[] commands = {"==== General Commands ====",
                " h - help",
                " toggleLog - turn logging on/off",
                " v - get version",
                " n - network status",
                " f - form network",
                " p - permit join (30 sec)", " c - close network permit join window", " l - leave network", " q - quit",
                " d - list devices and their device ids", "==== Device Commands ====", " getDeviceType - get a list of device ids of a certain type",
                " getLights - get all the lighting device ids",
                " getProperties - get properties for a selected device id. Will perform a network request",
                " getCachedProperties - get last known properties for a selected device id. Will be empty if there are no last cached properties",
                " getProtocolProperties - gets the properties of the device in the format of the underlying protocol (i.e. zigbee). Will perform a network request",
                " getCachedProtocolProperties - gets the last known properties of the device in the format of the underlying protocol (i.e. zigbee). Will be empty if there are no last cached properties",
                " getProperty - get a specific property. Will perform a network request",
                " getCachedProperty - get the last known value of a specific property. Will be empty if there is no last known value. Will throw exception if property " +
                        "doesn't exist",
                " updateProperty - update a specific property for a selected device id",
                " bind - bind a source to a destination", " unbind - unbind a source to a destination",
                " enableReporting - enable reporting on properties using default parameters", " kickDevice - kick a remote device off the network",
                " removePropertyListeners - remove property update listeners for the selected device", "==== Light Device Commands ====",
                " on", " off", " moveToLevel - change the dimmable light level", " readLevel - read the dimmable light level",
                "========================"};
        printCommands(commands);

        // The cast to logback's Logger is needed because slf4j's Logger has no setLevel. It only
        // succeeds when slf4j is bound to logback at runtime; otherwise it throws
        // ClassCastException.
        final Logger rootLogger = (Logger) LoggerFactory.getLogger("ROOT");
        // The level is captured before logging is turned off, so that toggleLog can later restore
        // it.
        final Level originalLogLevel = rootLogger.getLevel();
        Level currentLogLevel = originalLogLevel;

        // turn root logger off
        rootLogger.setLevel(Level.OFF);
        // The loop starts with library logging off so it does not mix with the prompt. The first
        // toggleLog brings back the starting level.
        currentLogLevel = Level.OFF;

        // Each pass reads one command line, and branches that need more input read further lines
        // from the same scanner. A continue goes straight back to the prompt, and q is the only
        // normal way out.
        while (true) {
            logger("Enter a command: ");
            final String input = scanner.nextLine();

            // Matching is on the whole line, ignoring case. For example, "H" works as help, but "
            // h" with a leading space is reported as an unknown command.
            if ("h".equalsIgnoreCase(input)) {
                printCommands(commands);
            } else if ("toggleLog".equalsIgnoreCase(input)) {
                // If the starting level was itself OFF, both branches set OFF, so toggling has no
                // visible effect.
                if (currentLogLevel != Level.OFF) {
                    rootLogger.setLevel(Level.OFF);
                    currentLogLevel = Level.OFF;
                } else {
                    rootLogger.setLevel(originalLogLevel);
                    currentLogLevel = originalLogLevel;
                }
            } else if ("v".equalsIgnoreCase(input)) {
                // This is a static call, so it needs no network request.
                logger("API Version = " + GatewayClient.getApiVersion());
            } else if ("q".equalsIgnoreCase(input)) {
                // A false result is only reported; the scanner is still closed and main still
                // returns.
                final boolean shutdown = gw.shutdown();
                if (!shutdown) {
                    logger("Error shutting down gateway client, check logs");
                }
                scanner.close();
                logger("Exited SampleApp");
                return;
            } else if ("n".equalsIgnoreCase(input)) {
                // A request is sent for every connection the client reports, without waiting for
                // any of them. With several connections the status lines may print in any order,
                // and after later prompts.
                for (final ConnectionInfo c : gw.getConnectionInfo()) {
                    final CompletableFuture<NetworkStatus> status = gw.getNetworkStatus(c);
                    status.thenAccept((status1) -> {
                        logger("Status for connection " + c.getValue() + " is " + status1);
                    });
                }
            } else if ("f".equalsIgnoreCase(input)) {
                for (final ConnectionInfo c : gw.getConnectionInfo()) {
                    // Same fan-out as the n command: each connection gets a createNetwork call,
                    // and its status prints when the call completes.
                    final CompletableFuture<NetworkStatus> status = gw.createNetwork(c);
                    status.thenAccept((status1) -> {
                        logger("Status for connection " + c.getValue() + " is " + status1);
                    });
                }
            } else if ("p".equalsIgnoreCase(input)) {
                for (final ConnectionInfo c : gw.getConnectionInfo()) {
                    // The 30 here matches the "(30 sec)" shown in the help text.
                    final CompletableFuture<NetworkStatus> status = gw.scanForDevices(c, 30);
                    status.thenAccept((status1) -> {
                        logger("Status for connection " + c.getValue() + " is " + status1);
                    });
                }
            } else if ("c".equalsIgnoreCase(input)) {
                for (final ConnectionInfo c : gw.getConnectionInfo()) {
                    // The same call with a duration of 0, which the help text lists as closing the
                    // permit-join window.
                    final CompletableFuture<NetworkStatus> status = gw.scanForDevices(c, 0);
                    status.thenAccept((status1) -> {
                        logger("Status for connection " + c.getValue() + " is " + status1);
                    });
                }
            } else if ("l".equalsIgnoreCase(input)) {
                for (final ConnectionInfo c : gw.getConnectionInfo()) {
                    // Calls dissolveNetwork on each connection; the help text calls this leaving
                    // the network.
                    final CompletableFuture<NetworkStatus> status = gw.dissolveNetwork(c);
                    status.thenAccept((status1) -> {
                        logger("Status for connection " + c.getValue() + " is " + status1);
                    });
                }
            } else if ("d".equalsIgnoreCase(input)) {
                final Collection<Device> devices = gw.getDevices();
                // The numbers exist only for display. Other commands ask for the device id, not
                // this index.
                int i = 1;
                for (final Device d : devices) {
                    logger(i++ + ") Device Id: " + d.getID());
                }
            } else if ("getDeviceType".equalsIgnoreCase(input)) {
                logger("Enter a device type (i.e. light, thermostat, etc): ");
                final String typeStr = scanner.nextLine();

                // The comparison ignores case, so entering Light finds devices whose type string
                // is light. An empty entry matches only types whose string is also empty.
                final Collection<Device> devices = gw.getDevices((candidate) -> candidate.getDeviceType().getType().equalsIgnoreCase(typeStr));
                int i = 1;
                for (final Device d : devices) {
                    logger(i++ + ") " + typeStr + " device id: " + d.getID());
                }
            } else if ("getLights".equalsIgnoreCase(input)) {
                // Here the whole device type is compared with equals against the light type
                // constant, not by its type string.
                final Collection<Device> devices = gw.getDevices((candidate) -> candidate.getDeviceType().equals(LightDevice.DEVICE_TYPE));
                int i = 1;
                for (final Device d : devices) {
                    logger(i++ + ") LightDevice Id: " + d.getID());
                }
            } else if ("getCachedProperties".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                final String idStr = scanner.nextLine();
                // An unknown id gives null, and continue returns to the prompt without making a
                // request.
                final Device d = gw.getDevice(idStr);
                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                // Reads only what is already cached, with no network request, so the result is
                // empty until values have arrived.
                final Collection<Property> properties = d.getCachedProperties();

                if (properties.isEmpty()) {
                    logger("No properties found");
                    continue;
                }

                for (final Property p : properties) {
                    logger("name: " + p.getName() + ", value: " + p.getValue() + ", type: " + p.getType());
                }
            } else if ("getProperties".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                final String idStr = scanner.nextLine();
                final Device d = gw.getDevice(idStr);
                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                // Blocks the command loop for up to 30 seconds. On timeout, get does not cancel
                // the future; the prompt simply returns.
                final CompletableFuture<Collection<Property>> result = d.getProperties();
                logger("Retrieving properties...");
                try {
                    Collection<Property> properties;
                    properties = result.get(30, TimeUnit.SECONDS);

                    for (final Property p : properties) {
                        logger("name: " + p.getName() + ", value: " + p.getValue() + ", type: " + p.getType());
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    logger("Error, failed to retrieve updated properties");
                    e.printStackTrace();
                }
            } else if ("getCachedProtocolProperties".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                final String idStr = scanner.nextLine();
                final Device d = gw.getDevice(idStr);
                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                // The cached counterpart of getProtocolProperties, so it makes no request and may
                // return an empty collection.
                final Collection<Property> properties = d.getCachedProtocolProperties();

                if (properties.isEmpty()) {
                    logger("No properties found");
                    continue;
                }

                for (final Property p : properties) {
                    logger("name: " + p.getName() + ", value: " + p.getValue() + ", type: " + p.getType());
                }
            } else if ("getProtocolProperties".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                final String idStr = scanner.nextLine();
                final Device d = gw.getDevice(idStr);
                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                // Same pattern as getProperties, but this failure message also includes the
                // exception's message.
                final CompletableFuture<Collection<Property>> result = d.getProtocolProperties();
                logger("Retrieving protocol properties...");
                try {
                    final Collection<Property> properties = result.get(30, TimeUnit.SECONDS);

                    for (final Property p : properties) {
                        logger("name: " + p.getName() + ", value: " + p.getValue() + ", type: " + p.getType());
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    logger("Error, failed to retrieve updated properties: " + e.getMessage());
                    e.printStackTrace();
                }
            } else if ("getProperty".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                final String idStr = scanner.nextLine();
                logger("Enter a property name: ");
                final String propertyName = scanner.nextLine();

                // Both prompts are answered before the lookup, so an unknown id is reported only
                // after the property name has been entered.
                final Device device = gw.getDevice(idStr);
                if (device == null) {
                    logger("device not found");
                    continue;
                }

                final CompletableFuture<Property> p = device.getProperty(propertyName);
                try {
                    logger("Retrieving property '" + propertyName + "'");
                    final Property fProp = p.get(30, TimeUnit.SECONDS);

                    logger("name: " + fProp.getName() + ", value: " + fProp.getValue());
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    logger("Error, failed to retrieve updated property: " + e.getMessage());
                }
            } else if ("getCachedProperty".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                final String idStr = scanner.nextLine();
                logger("Enter a property name: ");
                final String propertyName = scanner.nextLine();

                final Device device = gw.getDevice(idStr);
                if (device == null) {
                    logger("device not found");
                    continue;
                }

                // An empty Optional means there is no cached value for that name, and the
                // not-found message is printed.
                final Optional<Property> pOpt = device.getCachedProperty(propertyName);
                if (pOpt.isPresent()) {
                    final Property fProp = pOpt.get();
                    logger("name: " + fProp.getName() + ", value: " + fProp.getValue());
                } else {
                    logger("Property '" + propertyName + "' not found");
                }
            } else if ("enableReporting".equalsIgnoreCase(input)) {
                logger("Enter a device id:");
                final String idStr = scanner.nextLine();

                final Device device = gw.getDevice(idStr);
                if (device == null) {
                    logger("device not found");
                    continue;
                }

                try {
                    // IllegalStateException is caught together with the future's exceptions. A
                    // synchronous throw from enableDefaultReporting is therefore reported the same
                    // way as a failed or timed-out result.
                    final CompletableFuture<String> f = device.enableDefaultReporting();
                    final String result = f.get(30, TimeUnit.SECONDS);
                    logger("Status for command: " + result);
                } catch (IllegalStateException | InterruptedException | ExecutionException | TimeoutException e) {
                    logger(e.getMessage());
                }
            } else if ("bind".equalsIgnoreCase(input)) {
                // There is no null check on either lookup. If an id is unknown, the call below
                // throws NullPointerException, and the broad catch prints its message.
                try {
                    logger("Enter a source id:");
                    final String source = scanner.nextLine();

                    final Device sourceDevice = gw.getDevice(source);

                    logger("Enter a destination id:");
                    final String destination = scanner.nextLine();

                    final Device destinationDevice = gw.getDevice(destination);

                    logger("Enter a Property name to bind:");
                    final String property = scanner.nextLine();

                    // This get has no timeout, so it blocks until the bind request gives back its
                    // CommandData. That object supplies a second future, whose outcome is printed
                    // in a callback.
                    final CommandData c = sourceDevice.bindDevice(destinationDevice.getID(), property).get();

                    // On failure both lines print. For example, an error gives "error calling
                    // bind: ..." followed by "bind device result: null".
                    c.getCommandResult().whenComplete((result, error) -> {
                        if (error != null) {
                            logger("error calling bind: " + error.getMessage());
                        }

                        logger("bind device result: " + result);
                    });
                } catch (Exception ex) {
                    logger("error: " + ex.getMessage());
                }
            } else if ("unbind".equalsIgnoreCase(input)) {
                try {
                    logger("Enter a source id:");
                    final String source = scanner.nextLine();

                    final Device sourceDevice = gw.getDevice(source);

                    logger("Enter a destination id:");
                    final String destination = scanner.nextLine();

                    final Device destinationDevice = gw.getDevice(destination);

                    logger("Enter a Property name to unbind:");
                    final String property = scanner.nextLine();

                    // Same two-stage flow as bind: first wait for the CommandData, then print the
                    // command result in a callback.
                    final CommandData c = sourceDevice.unbindDevice(destinationDevice.getID(), property).get();

                    c.getCommandResult().whenComplete((result, error) -> {
                        if (error != null) {
                            logger("error calling unbind: " + error.getMessage());
                        }

                        logger("unbind device result: " + result);
                    });
                } catch (Exception ex) {
                    logger("error: " + ex.getMessage());
                }
            } else if ("kickDevice".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                final String idStr = scanner.nextLine();
                final Device d = gw.getDevice(idStr);
                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                // Nothing is printed afterward, so the console gives no confirmation that the
                // device left.
                d.leaveNetwork();
            } else if ("removePropertyListeners".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                final String idStr = scanner.nextLine();
                final Device d = gw.getDevice(idStr);
                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                // This affects only the handlers registered on this one device.
                d.removeAllPropertyUpdateHandlers();
            } else if ("updateProperty".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                final String idStr = scanner.nextLine();
                final Device d = gw.getDevice(idStr);
                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                logger("Enter a property name: ");
                final String propertyId = scanner.nextLine();

                logger("Enter a value: ");
                final String writeValue = scanner.nextLine();

                // The property is built from the entered name, the literal "na" and the entered
                // text unchanged. The error hint below refers to JSON key:value pairs in that
                // text.
                final Property property = new Property(propertyId, "na", writeValue);

                // The callback prints an error together with a hint, or else the value from the
                // result. If there is no error and the result is null, nothing is printed.
                d.updateProperty(property).getFuture().whenComplete((result, throwable) -> {
                    if (throwable != null) {
                        logger("error: " + throwable.getMessage());
                        logger("suggestion: ensure you are forming the correct JSON request, with property key:value pairs");
                    } else if (result != null) {
                        logger("result: " + result.getValue());
                    }
                });
            } else if ("on".equalsIgnoreCase(input) || "off".equalsIgnoreCase(input)) {
                // on and off share one branch, and the input is checked again below to choose
                // which call to make.
                logger("Enter a device id: ");
                final String idStr = scanner.nextLine();
                final Device d = gw.getDevice(idStr);
                if (d == null) {
                    logger("device not found");
                    continue;
                }

                // This check guards the cast to LightDevice below; a device of any other class
                // goes back to the prompt.
                if (!(d instanceof LightDevice)) {
                    logger("device is not a light");
                    continue;
                }

                final LightDevice light = (LightDevice) d;

                CompletableFuture<Property> f = null;
                if ("on".equalsIgnoreCase(input)) {
                    f = light.on().getFuture();
                } else if ("off".equalsIgnoreCase(input)) {
                    f = light.off().getFuture();
                }

                if (f != null) {
                    // On success nothing is printed; only an error produces output.
                    f.whenComplete((result, throwable) -> {
                        if (throwable != null) {
                            logger("error: " + throwable.getMessage());
                        }

                    });
                }
            } else if ("moveToLevel".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                final String idStr = scanner.nextLine();
                final Device d = gw.getDevice(idStr);
                if (d == null) {
                    logger("device not found");
                    continue;
                }

                if (!(d instanceof LightDevice)) {
                    logger("device is not a light");
                    continue;
                }

                logger("Enter a level (as percent, 0-100): ");
                final String levelPercentageStr = scanner.nextLine();
                // The value is not range-checked here, so 150 or -5 is passed to moveToLevel
                // unchanged. An entry such as "50%" fails to parse and goes back to the prompt.
                int levelPercentage = 0;
                try {
                    levelPercentage = Integer.parseInt(levelPercentageStr);
                } catch (final NumberFormatException e) {
                    logger("invalid number");
                    continue;
                }

                final LightDevice light = (LightDevice) d;
                // The call is not awaited, and no result is printed.
                light.moveToLevel(levelPercentage);

            } else if ("readLevel".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                final String idStr = scanner.nextLine();
                final Device d = gw.getDevice(idStr);
                if (d == null) {
                    logger("device not found");
                    continue;
                }

                if (!(d instanceof LightDevice)) {
                    logger("device is not a light");
                    continue;
                }

                final LightDevice light = (LightDevice) d;

                try {
                    // This read uses a 5 second bound instead of the 30 seconds used elsewhere.
                    // Any failure prints an error and returns to the prompt.
                    final String level = light.readLevel().get(5, TimeUnit.SECONDS).getValue();

                    // The level is printed as the raw string value of the returned property.
                    logger("Light Level for " + light.getID() + ": " + level);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    logger("Error, failed to read level: " + e.getMessage());
                }
            } else if ("sendZigBeeMessage".equalsIgnoreCase(input)) {
                logger("Enter Device ID:");
                final String idStr = scanner.nextLine();
                final Device d = gw.getDevice(idStr);
                if (d == null) {
                    logger("device not found");
                    continue;
                }

                logger("enter json message:");
                // The message is taken as a single line, so the JSON must be typed without line
                // breaks.
                final String json = scanner.nextLine();
                try {
                    // CompletableFuture.get cannot throw InvalidInputException, so that catch can
                    // only fire from the sendProtocolMessage call itself, before any future
                    // exists.
                    final CompletableFuture<String> future = d.sendProtocolMessage(json);
                    final String result = future.get(30, TimeUnit.SECONDS);

                    // This result goes to standard error, unlike the other console output, which
                    // goes through logger to standard output.
                    System.err.println("Result: " + result);
                } catch (final InvalidInputException e) {
                    logger("Invalid JSON: " + json);
                    e.printStackTrace();
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    e.printStackTrace();
                }
            } else {
                // Reached by any line no branch matched, including an empty line or a command with
                // extra spaces.
                logger("Unknown command; try h for a list of commands");
            }
        }
    }

    /**
     * Writes straight to standard output, so these messages appear whatever level toggleLog has
     * set on the root logger.
     */
    private static final void logger(final String msg) {
        System.out.println(msg);
    }

    /**
     * Prints a header, then each entry in array order, section banners included.
     */
    private static final void printCommands(final String[] commands) {
        logger("Available Commands: ");
        for (final String s : commands) {
            logger(s);
        }
    }
}
