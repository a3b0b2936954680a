/*
 * An interactive console program that connects a gateway client to a serial port and then drives
 * it with commands typed one line at a time. main gets the port from the arguments or by
 * prompting, and optionally passes a config file path. Once connected, it prints the command list,
 * switches root logging off, and loops: it reads a line and dispatches on case-insensitive
 * matches. Most device commands look the device up by id and return to the prompt when none is
 * found. They then either block on a future with a timeout or attach a callback that prints later,
 * possibly after the next prompt appears. A separate SampleApp instance serves as the device event
 * handler and attaches a property-update printer to each device reported as added.
 */
package com.telnoren;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnoren.gatewayapi.CommandData;
import com.telnoren.gatewayapi.ConnectionInfo;
import com.telnoren.gatewayapi.GatewayClient;
import com.telnoren.gatewayapi.NetworkStatus;
import com.telnoren.gatewayapi.PropertyCommandData;
import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.LightDevice;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.gatewayapi.entity.ThermostatDevice;
import com.telnoren.gatewayapi.event.device.DeviceEvent;
import com.telnoren.gatewayapi.event.device.DeviceEventHandler;
import com.telnoren.gatewayapi.event.device.DeviceEventStatus;
import com.telnoren.gatewayapi.exception.GatewayConnectionException;
import com.telnoren.gatewayapi.exception.InvalidInputException;
import com.telnoren.rapidconnectdevice.zcl.ZigBee;
import com.telnoren.rotarrandevicemodel.jsonsupport.MessageType;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLMulticastMessage;

import java.util.Collection;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.LoggerFactory;

/**
 * Sample App for the RapidConnect Gateway API
 *
 */
public class SampleApp implements DeviceEventHandler {

    /**
     * The number of arguments chooses the mode. With none it prompts until a connection succeeds,
     * with one it uses that port, and with two it also passes a config path. Any other count
     * exits. Every path that leaves gw null returns, so the command loop below can use gw without
     * a null check.
     */
    public static void main(String[] args) {
        GatewayClient gw = null;
        // One scanner reads standard input for both the port prompt and the command loop. Every
        // return path closes it, and closing a Scanner also closes System.in, so nothing can be
        // read afterwards.
        Scanner scanner = new Scanner(System.in, "UTF-8");

        if (args.length == 0) {
            // A failed connection prompts again instead of exiting; only 'q' leaves this loop
            // without a client.
            while (true) {
                logger("Enter a serial port (i.e. /dev/ttyUSB0), or 'q' to exit:");
                String input = scanner.nextLine();
                if ("q".equalsIgnoreCase(input)) {
                    logger("Quitting...");
                    scanner.close();
                    return;
                }
                try {
                    // The event handler is a fresh SampleApp instance, because main is static;
                    // onDeviceEvent runs on that instance. The break is reached only when the
                    // constructor did not throw.
                    gw = new GatewayClient(new ConnectionInfo(ConnectionInfo.ConnectionType.ZIGBEE_UART, input), new SampleApp());
                    break;
                } catch (GatewayConnectionException e) {
                    logger("Could not connect or create GatewayClient, try again");
                }
            }
        } else if (args.length == 1) {
            String devicePort = args[0];
            try {
                // With a single argument, a connection failure ends the program instead of
                // prompting.
                gw = new GatewayClient(new ConnectionInfo(ConnectionInfo.ConnectionType.ZIGBEE_UART, devicePort), new SampleApp());
            } catch (GatewayConnectionException e) {
                logger("Could not connect or create GatewayClient with port: " + devicePort);
                scanner.close();
                return;
            }
        } else if (args.length == 2) {
            String devicePort = args[0];
            String configFilePath = args[1];

            try {
                // The second argument is passed through unchanged as the config file path; the
                // overload differs from the one-argument case only by that extra parameter.
                gw = new GatewayClient(new ConnectionInfo(ConnectionInfo.ConnectionType.ZIGBEE_UART, devicePort), new SampleApp(), configFilePath);
            } catch (GatewayConnectionException e) {
                logger("Could not connect or create GatewayClient with port: " + devicePort);
                scanner.close();
                return;
            }
        } else {
            // Reached for three or more arguments; nothing is connected yet, so closing the
            // scanner is the only cleanup needed.
            logger("Invalid number of arguments.");
            scanner.close();
            return;
        }

        // This array is help text only; dispatch happens through the string comparisons in the
        // loop. Multi-word entries such as "change mode" must be typed as the whole line, with the
        // space. The loop also accepts sendZigBeeMessage, which has no entry here.
        final String[] commands = new String[]{
                "==== General Commands ====",
                " h - help",
                " toggleLog - turn logging on/off",
                " v - get version",
                " n - network status",
                " f - form network",
                " p - permit join (30 sec)",
                " c - close network permit join window",
                " l - leave network",
                " q - quit",
                " d - list devices and their device ids",
                "==== Device Commands ====",
                " getDeviceType - get a list of device ids of a certain type",
                " getLights - get all the lighting device ids",
                " getThermostats - get all the thermostat device ids",
                " getProperties - get properties for a selected device id. Will perform a network request",
                " getCachedProperties - get last known properties for a selected device id. Will be empty if there are no last cached properties",
                " getProtocolProperties - gets the properties of the device in the format of the underlying protocol (i.e. zigbee). Will perform a network request",
                " getCachedProtocolProperties - gets the last known properties of the device in the format of the underlying protocol (i.e. zigbee). Will be empty if there are no last cached properties",
                " getProperty - get a specific property. Will perform a network request",
                " getCachedProperty - get the last known value of a specific property. Will be empty if there is no last known value. Will throw exception if property doesn't exist",
                " updateProperty - update a specific property for a selected device id",
                " bind - bind a source to a destination",
                " unbind - unbind a source to a destination",
                " enableReporting - enable reporting on properties using default parameters",
                " addSwitchHandler - map a switch device to a group id",
                " addToGroup - add a device to a group",
                " removeFromGroup - remove a device from a group",
                " kickDevice - kick a remote device off the network",
                " removePropertyListeners - remove property update listeners for the selected device",
                "==== Light Commands ====",
                " on",
                " off",
                " moveToLevel - change the dimmable light level",
                " readLevel - read the dimmable light level",
                "==== Thermostat Commands ====",
                " change mode",
                " change fan mode",
                " adjust setpoint - adjust the setpoint up or down by a specific amount",
                " change setpoint limit - change the setpoint to a specified temperature",
                " read mode",
                " read fan mode",
                " read running mode",
                " read setpoint limit",
        };
        printCommands(commands);

        // The cast to the logback Logger is what makes setLevel available. If another SLF4J
        // binding is on the classpath, this line throws ClassCastException.
        Logger rootLogger = (Logger) LoggerFactory.getLogger("ROOT");
        // The starting level is kept so that toggleLog can restore it after switching logs off.
        Level originalLogLevel = rootLogger.getLevel();
        Level currentLogLevel = originalLogLevel;
        // turn off the log from the GatewayClient
        rootLogger.setLevel(Level.OFF);
        // currentLogLevel mirrors the root level so that toggleLog can tell which way to switch.
        currentLogLevel = Level.OFF;

        // Each iteration reads one whole line and tests it against the commands in order; the
        // first match wins. A continue inside a branch returns straight to the prompt, and only
        // 'q' breaks out of the loop.
        while (true) {
            logger("Enter a command: ");
            String input = scanner.nextLine();

            if ("h".equalsIgnoreCase(input)) {
                printCommands(commands);
            } else if ("toggleLog".equalsIgnoreCase(input)) {
                // toggle logs on or off
                if (currentLogLevel != Level.OFF) {
                    // Turning logs off also hides output from the gateway library; the prompts
                    // still show because logger writes directly to standard output.
                    rootLogger.setLevel(Level.OFF);
                    currentLogLevel = Level.OFF;
                } else {
                    rootLogger.setLevel(originalLogLevel);
                    currentLogLevel = originalLogLevel;
                }
            } else if ("v".equalsIgnoreCase(input)) {
                logger("API Version = " + GatewayClient.getApiVersion());
            } else if ("q".equalsIgnoreCase(input)) {
                // A false result is reported, but the program exits either way.
                boolean shutdown = gw.shutdown();

                if (shutdown == false) {
                    logger("Error shutting down gateway client, check logs");
                }

                scanner.close();
                logger("Exited SampleApp");
                break;
            } else if ("n".equalsIgnoreCase(input)) {
                // Each network command runs on every connection the client reports. Results print
                // through thenAccept when the future completes, so they can appear after the next
                // prompt. If a future fails, thenAccept never runs and nothing is printed.
                for (ConnectionInfo c : gw.getConnectionInfo()) {
                    CompletableFuture<NetworkStatus> status = gw.getNetworkStatus(c);
                    status.thenAccept(s -> logger("Status for connection " + c.getValue() + " is " + s));
                }
            } else if ("f".equalsIgnoreCase(input)) {
                for (ConnectionInfo c : gw.getConnectionInfo()) {
                    // createNetwork is started on each connection; its status is printed
                    // asynchronously in the same way as "n".
                    CompletableFuture<?> status = gw.createNetwork(c);
                    status.thenAccept(s -> logger("Status for connection " + c.getValue() + " is " + s));
                }
            } else if ("p".equalsIgnoreCase(input)) {
                for (ConnectionInfo c : gw.getConnectionInfo()) {
                    // The second argument is the length of the join window in seconds.
                    CompletableFuture<?> status = gw.scanForDevices(c, 30); // permit join for 30 seconds
                    status.thenAccept(s -> logger("Status for connection " + c.getValue() + " is " + s));
                }

            } else if ("c".equalsIgnoreCase(input)) {
                for (ConnectionInfo c : gw.getConnectionInfo()) {
                    CompletableFuture<?> status = gw.scanForDevices(c, 0); // 0 seconds closes the permit join window
                    status.thenAccept(s -> logger("Status for connection " + c.getValue() + " is " + s));
                }
            } else if ("l".equalsIgnoreCase(input)) {
                for (ConnectionInfo c : gw.getConnectionInfo()) {
                    // dissolveNetwork runs on every connection. Like the other network commands,
                    // its outcome is printed only if the future completes normally.
                    CompletableFuture<?> status = gw.dissolveNetwork(c);
                    status.thenAccept(s -> logger("Status for connection " + c.getValue() + " is " + s));
                }
            } else if ("d".equalsIgnoreCase(input)) {
                Collection<Device> devices = gw.getDevices();

                // The counter only numbers the printed lines starting from 1; the other commands
                // take the device id, not this number.
                int i = 1;
                for (Device d : devices) {
                    logger(i++ + ") Device Id: " + d.getID());
                }
            } else if ("getDeviceType".equalsIgnoreCase(input)) {
                logger("Enter a device type (i.e. light, thermostat, etc): ");
                String typeStr = scanner.nextLine();

                // This compares the type's string form case-insensitively with whatever was typed,
                // so "Light" and "light" give the same list.
                Collection<Device> devices = gw.getDevices((candidate) -> {
                    return candidate.getDeviceType().getType().equalsIgnoreCase(typeStr);
                });

                int i = 1;
                for (Device d : devices) {
                    logger(i++ + ") " + typeStr + " device id: " + d.getID());
                }
            } else if ("getLights".equalsIgnoreCase(input)) {
                Collection<Device> devices = gw.getDevices((candidate) -> {
                    // This compares the type object itself with LightDevice.DEVICE_TYPE, rather
                    // than a typed string as getDeviceType does.
                    return candidate.getDeviceType().equals(LightDevice.DEVICE_TYPE);
                });

                int i = 1;
                for (Device d : devices) {
                    logger(i++ + ") LightDevice Id: " + d.getID());
                }
            } else if ("getThermostats".equalsIgnoreCase(input)) {
                Collection<Device> devices = gw.getDevices((candidate) -> {
                    // Same filter as getLights, using the thermostat type constant.
                    return candidate.getDeviceType().equals(ThermostatDevice.DEVICE_TYPE);
                });

                int i = 1;
                for (Device d : devices) {
                    logger(i++ + ") ThermostatDevice Id: " + d.getID());
                }
            } else if ("getCachedProperties".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                String idStr = scanner.nextLine();

                Device d = gw.getDevice(idStr);

                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                // This reads the device's cache without a network request. An empty collection
                // prints "No properties found" rather than nothing.
                Collection<Property> properties = d.getCachedProperties();

                if (properties.isEmpty()) {
                    logger("No properties found");
                } else {
                    for (Property p : properties) {
                        logger("name: " + p.getName() + ", value: " + p.getValue() + ", type: " + p.getType());
                    }
                }

            } else if ("getProperties".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                String idStr = scanner.nextLine();

                Device d = gw.getDevice(idStr);

                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                // This sends a network request and then blocks the command loop for up to 30
                // seconds while waiting for the result.
                CompletableFuture<Collection<Property>> result = d.getProperties();
                logger("Retrieving properties...");

                try {
                    // On timeout or failure, the stack trace is printed and the loop returns to
                    // the prompt. The pending future is not cancelled.
                    Collection<Property> properties = result.get(30, TimeUnit.SECONDS);
                    for (Property p : properties) {
                        logger("name: " + p.getName() + ", value: " + p.getValue() + ", type: " + p.getType());
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    logger("Error, failed to retrieve updated properties");
                    e.printStackTrace();
                }
            } else if ("getCachedProtocolProperties".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                String idStr = scanner.nextLine();

                Device d = gw.getDevice(idStr);

                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                // This is the cached counterpart of getProtocolProperties and makes no network
                // request; an empty cache is reported as such.
                Collection<Property> properties = d.getCachedProtocolProperties();

                if (properties.isEmpty()) {
                    logger("No properties found");
                } else {
                    for (Property p : properties) {
                        logger("name: " + p.getName() + ", value: " + p.getValue() + ", type: " + p.getType());
                    }
                }

            } else if ("getProtocolProperties".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                String idStr = scanner.nextLine();

                Device d = gw.getDevice(idStr);

                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                // This has the same request-and-wait pattern as getProperties, with properties in
                // the protocol's own format.
                CompletableFuture<Collection<Property>> result = d.getProtocolProperties();
                logger("Retrieving protocol properties...");

                try {
                    Collection<Property> properties = result.get(30, TimeUnit.SECONDS);
                    for (Property p : properties) {
                        logger("name: " + p.getName() + ", value: " + p.getValue() + ", type: " + p.getType());
                    }
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    logger("Error, failed to retrieve updated properties: " + e.getMessage());
                    e.printStackTrace();
                }

            } else if ("getProperty".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                String idStr = scanner.nextLine();

                logger("Enter a property name: ");
                String propertyName = scanner.nextLine();

                Device device = gw.getDevice(idStr);

                if (device == null) {
                    logger("device not found");
                    continue;
                }

                // The property name is passed as typed. A device that lacks it shows up as an
                // ExecutionException or a timeout from the get below.
                CompletableFuture<Property> p = device.getProperty(propertyName);
                try {
                    logger("Retrieving property '" + propertyName + "'");
                    Property fProp = p.get(30, TimeUnit.SECONDS);
                    logger("name: " + fProp.getName() + ", value: " + fProp.getValue());
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    logger("Error, failed to retrieve updated property: " + e.getMessage());
                }
            } else if ("getCachedProperty".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                String idStr = scanner.nextLine();

                logger("Enter a property name: ");
                String propertyName = scanner.nextLine();

                Device device = gw.getDevice(idStr);

                if (device == null) {
                    logger("device not found");
                    continue;
                }

                // An empty Optional means there is no known value, and it is reported as not
                // found.
                Optional<Property> pOpt = device.getCachedProperty(propertyName);

                if (!pOpt.isPresent()) {
                    logger("Property '" + propertyName + "' not found");
                    continue;
                }

                Property fProp = pOpt.get();
                logger("name: " + fProp.getName() + ", value: " + fProp.getValue());
            } else if ("enableReporting".equalsIgnoreCase(input)) {
                logger("Enter a device id:");
                String idStr = scanner.nextLine();

                Device device = gw.getDevice(idStr);

                if (device == null) {
                    logger("device not found");
                    continue;
                }

                try {
                    // IllegalStateException is caught together with the future's exceptions, so
                    // one thrown by this call is also printed rather than ending the program.
                    CompletableFuture<String> f = device.enableDefaultReporting();
                    String result = f.get(30, TimeUnit.SECONDS);
                    logger("Status for command: " + result);
                } catch (IllegalStateException | InterruptedException | ExecutionException | TimeoutException e) {
                    logger(e.getMessage());
                }
            } else if ("bind".equalsIgnoreCase(input)) {
                // There are no null checks on the two lookups. If either returns null, the
                // dereference below throws, and the outer catch prints the exception's message.
                try {
                    logger("Enter a source id:");
                    String source = scanner.nextLine();
                    Device sourceDevice = gw.getDevice(source);
                    logger("Enter a destination id:");
                    String destination = scanner.nextLine();
                    Device destinationDevice = gw.getDevice(destination);
                    logger("Enter a Property name to bind:");
                    String property = scanner.nextLine();

                    // The first get() blocks with no timeout until the command is produced. Its
                    // command result then completes later in the callback, which logs the result
                    // even when an error was reported; the result is null in that case.
                    sourceDevice.bindDevice(destinationDevice.getID(), property).get().getCommandResult().whenComplete((result, error) -> {
                        if (error != null) {
                            logger("error calling bind: " + error.getMessage());
                        }
                        logger("bind device result: " + result);
                    });

                } catch (Exception ex) {
                    logger("error: " + ex.getMessage());
                }
            } else if ("addToGroup".equalsIgnoreCase(input)) {
                logger("Enter a device id:");
                String source = scanner.nextLine();
                Device d = gw.getDevice(source);

                if (d == null) {
                    logger("no device found");
                    continue;
                }

                logger("Enter a group id (i.e. 1-10):");
                String groupIdString = scanner.nextLine();

                // The 1-10 range in the prompt is not enforced; any value that parses as an int is
                // passed on, negative numbers included.
                int groupId = 0;
                try {
                    groupId = Integer.parseInt(groupIdString);
                } catch (NumberFormatException e) {
                    logger("invalid number");
                    continue;
                }

                // The reply is printed when it arrives. A failed future prints nothing, because
                // thenAccept runs only on success.
                CompletableFuture<String> response = d.addToGroup(groupId);
                response.thenAccept((msg) -> {
                    logger(msg);
                });
            } else if ("removeFromGroup".equalsIgnoreCase(input)) {
                logger("Enter a device id:");
                String source = scanner.nextLine();
                Device d = gw.getDevice(source);

                if (d == null) {
                    logger("no device found");
                    continue;
                }

                logger("Enter a group id (i.e. 1-10):");
                String groupIdString = scanner.nextLine();

                int groupId = 0;
                try {
                    groupId = Integer.parseInt(groupIdString);
                } catch (NumberFormatException e) {
                    logger("invalid number");
                    continue;
                }

                // This mirrors addToGroup with removal; the group id again only has to parse as an
                // int.
                CompletableFuture<String> response = d.removeFromGroup(groupId);
                response.thenAccept((msg) -> {
                    logger(msg);
                });
            } else if ("addSwitchHandler".equalsIgnoreCase(input)) {
                logger("Enter a source id (i.e. the switch):");
                String source = scanner.nextLine();
                // This device is the switch whose protocol messages will be re-sent to the group.
                Device sourceDevice = gw.getDevice(source);

                if (sourceDevice == null) {
                    logger("no device found");
                    continue;
                }

                logger("Enter a Group Id to re-broadcast switch message to:");
                String groupIdString = scanner.nextLine();

                // only checks that the group id is a number; the string itself is sent on
                try {
                    Integer.parseInt(groupIdString);
                } catch (NumberFormatException e) {
                    logger("invalid number");
                    continue;
                }

                // rebroadcast JSON message when a device event happens
                GatewayClient finalGwClient = gw;
                // gw is assigned in several branches, so it is not effectively final; the lambda
                // therefore captures the copy made just above. Each call to this command registers
                // one more handler on the device.
                sourceDevice.addProtocolHandler((device, jsonMsg) -> {
                    logger("Rebroadcast handler: " + jsonMsg);

                    try {
                        JsonParser parser = new JsonParser();
                        // The incoming JSON must be an object with a "message" object carrying
                        // "clusterId" and "commandId". A missing member makes Gson return null,
                        // and the resulting exception is caught below and printed.
                        JsonObject jsonObject = parser.parse(jsonMsg).getAsJsonObject();
                        JsonObject message = jsonObject.get("message").getAsJsonObject();

                        // A ZCL multicast message is built that repeats the switch's cluster and
                        // command to the chosen group, so the group members receive what the
                        // switch sent.
                        ZCLMulticastMessage.ZCLMulticastMessageBuilder builder = new ZCLMulticastMessage.ZCLMulticastMessageBuilder();

                        builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
                        builder.setProtocolName("zigbee");
                        // The protocol name and version are fixed values, not read from the
                        // incoming message.
                        builder.setProtocolVersion(3);
                        builder.setMessageType(MessageType.ZCL_MULTICAST);
                        builder.setGroupID(groupIdString);
                        builder.setClusterID(message.get("clusterId").getAsString());
                        // The frame control is always set to a client-to-server cluster command,
                        // whatever the incoming frame contained.
                        builder.setFrameControl(ZigBee.FrameConstants.FRAME_CONTROL_CLIENT_TO_SERVER_CLUSTER_CMD.toBitmap8());
                        builder.setCommandID(message.get("commandId").getAsString());

                        // The message is sent on the first connection only. If there are no
                        // connections, iterator().next() throws NoSuchElementException, which the
                        // catch below prints.
                        finalGwClient.sendProtocolMessage(finalGwClient.getConnectionInfo().iterator().next(), builder.build().toJson());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                });
            } else if ("unbind".equalsIgnoreCase(input)) {
                // This has the same flow as bind, including an unchecked null lookup and an
                // untimed get(), but calls unbindDevice.
                try {
                    logger("Enter a source id:");
                    String source = scanner.nextLine();
                    Device sourceDevice = gw.getDevice(source);
                    logger("Enter a destination id:");
                    String destination = scanner.nextLine();
                    Device destinationDevice = gw.getDevice(destination);
                    logger("Enter a Property name to unbind:");
                    String property = scanner.nextLine();

                    sourceDevice.unbindDevice(destinationDevice.getID(), property).get().getCommandResult().whenComplete((result, error) -> {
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
                String idStr = scanner.nextLine();

                Device d = gw.getDevice(idStr);

                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                // The value returned by leaveNetwork is ignored, so this command prints nothing on
                // success or failure.
                d.leaveNetwork();
            } else if ("removePropertyListeners".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                String idStr = scanner.nextLine();

                Device d = gw.getDevice(idStr);

                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                // This removes all handlers, including the printer that onDeviceEvent attached
                // when the device was added; property updates then stop printing.
                d.removeAllPropertyUpdateHandlers();
            } else if ("updateProperty".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                String idStr = scanner.nextLine();

                Device d = gw.getDevice(idStr);

                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                logger("Enter a property name: ");
                String propertyId = scanner.nextLine();

                logger("Enter a value: ");
                String writeValue = scanner.nextLine();

                // The name and value are the typed strings, and the middle argument is always the
                // literal "na".
                Property property = new Property(propertyId, "na", writeValue);
                // A failure prints the error and a hint about the request format; success prints
                // the returned property's value. A null result prints nothing.
                d.updateProperty(property).getFuture().whenComplete((result, throwable) -> {
                    if (throwable != null) {
                        logger("error: " + throwable.getMessage());
                        logger("suggestion: ensure you are forming the correct JSON request, with property key:value pairs");
                    } else if (result != null) {
                        logger("result: " + result.getValue());
                    }
                });
            } else if ("on".equalsIgnoreCase(input) || "off".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                String idStr = scanner.nextLine();

                Device d = gw.getDevice(idStr);

                if (d == null) {
                    logger("device not found");
                    continue;
                }

                // A device of any other class is rejected here before the cast below.
                if (!(d instanceof LightDevice)) {
                    logger("device is not a light");
                    continue;
                }

                LightDevice light = (LightDevice) d;

                // f cannot stay null past this block, because the enclosing branch only runs for
                // "on" or "off". The null check below is a guard only.
                CompletableFuture<Property> f = null;
                if ("on".equalsIgnoreCase(input)) {
                    f = light.on().getFuture();
                } else if ("off".equalsIgnoreCase(input)) {
                    f = light.off().getFuture();
                }

                if (f != null) {
                    // Only failures are printed; a successful switch gives no output.
                    f.whenComplete((result, throwable) -> {
                        if (throwable != null) {
                            logger("error: " + throwable.getMessage());
                        }
                    });
                }

            } else if ("moveToLevel".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                String idStr = scanner.nextLine();

                Device d = gw.getDevice(idStr);

                if (d == null) {
                    logger("device not found");
                    continue;
                }

                if (!(d instanceof LightDevice)) {
                    logger("device is not a light");
                    continue;
                }

                logger("Enter a level (as percent, 0-100): ");
                String levelPercentageStr = scanner.nextLine();

                int levelPercentage = 0;
                try {
                    // The 0-100 range in the prompt is not checked here. The parsed int goes
                    // straight to moveToLevel, and whatever that call returns is ignored.
                    levelPercentage = Integer.parseInt(levelPercentageStr);
                } catch (NumberFormatException e) {
                    logger("invalid number");
                    continue;
                }

                LightDevice light = (LightDevice) d;

                light.moveToLevel(levelPercentage);

            } else if ("readLevel".equalsIgnoreCase(input)) {
                logger("Enter a device id: ");
                String idStr = scanner.nextLine();

                Device d = gw.getDevice(idStr);

                if (d == null) {
                    logger("device not found");
                    continue;
                }

                if (!(d instanceof LightDevice)) {
                    logger("device is not a light");
                    continue;
                }

                LightDevice light = (LightDevice) d;

                try {
                    // This uses a 5-second timeout, shorter than the 30 seconds used for the other
                    // reads.
                    String level = light.readLevel().get(5, TimeUnit.SECONDS).getValue();
                    logger("Light Level for " + light.getID() + ": " + level);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    logger("Error, failed to read light level: " + e.getMessage());
                }
            } else if ("sendZigBeeMessage".equalsIgnoreCase(input)) {
                logger("Enter Device ID:");
                String idStr = scanner.nextLine();

                Device d = gw.getDevice(idStr);

                if (d == null) {
                    logger("device not found");
                    continue;
                }

                logger("enter json message:");
                String json = scanner.nextLine();

                try {
                    // InvalidInputException has its own catch so that rejected JSON echoes the
                    // input; the other failures only print a stack trace.
                    CompletableFuture<String> future = d.sendProtocolMessage(json);
                    String result = future.get(30, TimeUnit.SECONDS);
                    System.err.println("Result: " + result);
                } catch (InvalidInputException e) {
                    logger("Invalid JSON: " + json);
                    e.printStackTrace();
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    e.printStackTrace();
                }
            } else if ("change mode".equalsIgnoreCase(input) || "change fan mode".equalsIgnoreCase(input) || "adjust setpoint".equalsIgnoreCase(input) ||
                    "read mode".equalsIgnoreCase(input) || "read fan mode".equalsIgnoreCase(input) || "read running mode".equalsIgnoreCase(input) || "read setpoint limit".equalsIgnoreCase(input) || "change setpoint limit".equalsIgnoreCase(input)) {

                logger("Enter a device id: ");
                String idStr = scanner.nextLine();

                Device d = gw.getDevice(idStr);

                if (d == null) {
                    logger("Device not found");
                    continue;
                }

                if (!(d instanceof ThermostatDevice)) {
                    logger("device is not a thermostat");
                    continue;
                }

                ThermostatDevice device = (ThermostatDevice) d;
                // At most one of command and propertyFuture is set; both left null means the
                // entered mode or number did not match.
                PropertyCommandData command = null;

                CompletableFuture<Property> propertyFuture = null;

                if ("read mode".equalsIgnoreCase(input)) {
                    propertyFuture = device.readMode();
                } else if ("change mode".equalsIgnoreCase(input)) {
                    StringBuilder modes = new StringBuilder();
                    modes.append("enter mode (");
                    modes.append(ThermostatDevice.SystemMode.listModes());
                    modes.append("): ");
                    logger(modes.toString());
                    String value = scanner.nextLine();

                    // The first matching mode wins because of the break. No match leaves command
                    // null, which is reported below as "command is null".
                    for (ThermostatDevice.SystemMode systemMode : ThermostatDevice.SystemMode.values()) {
                        // enum names use underscores and the input may use spaces, so compare without either
                        if (systemMode.name().replace("_", "").equalsIgnoreCase(value.replace(" ", ""))) {
                            command = device.changeMode(systemMode);
                            break;
                        }
                    }

                } else if ("adjust setpoint".equalsIgnoreCase(input)) {
                    // adjustSetpoint returns an Optional of CommandData instead of a
                    // PropertyCommandData, so this branch prints its own result and skips the
                    // shared handling.
                    Optional<CommandData> setpointCommand = Optional.empty();
                    StringBuilder modes = new StringBuilder();
                    modes.append("enter mode (");
                    modes.append(ThermostatDevice.Setpoint.listModes());
                    modes.append("): ");
                    logger(modes.toString());
                    String modeInput = scanner.nextLine();

                    // The amount is in tenths of a degree, so entering 15 adjusts the setpoint by
                    // 1.5 degrees. The range is not checked here.
                    logger("enter amount (from -127 to 127, where 1 = 0.1 degrees): ");
                    String amountInput = scanner.nextLine();

                    for (ThermostatDevice.Setpoint setpoint : ThermostatDevice.Setpoint.values()) {
                        // Setpoint names are compared ignoring case but with no space or
                        // underscore normalisation, unlike "change mode".
                        if (setpoint.name().equalsIgnoreCase(modeInput)) {
                            try {
                                // An invalid amount leaves setpointCommand empty, so "command is
                                // null" is printed after "invalid number".
                                setpointCommand = device.adjustSetpoint(setpoint, Integer.parseInt(amountInput));
                            } catch (NumberFormatException e) {
                                logger("invalid number");
                            }
                        }
                    }

                    if (!setpointCommand.isPresent()) {
                        logger("command is null");
                        continue;
                    }

                    CommandData setPointCMD = setpointCommand.get();
                    // The cached result prints at once, before the command's own result arrives
                    // through the callback.
                    logger("command cache result: " + setPointCMD.getCachedResult());
                    setPointCMD.getCommandResult().whenComplete((result, error) -> {
                        logger("Command: " + input + " finished");
                        if (error != null) {
                            error.printStackTrace();
                        } else {
                            logger("result: " + result);
                        }
                    });
                    // This skips the shared command and propertyFuture handling at the end of the
                    // thermostat branch.
                    continue;

                } else if ("change fan mode".equalsIgnoreCase(input)) {
                    StringBuilder modes = new StringBuilder();
                    modes.append("enter mode (");
                    modes.append(ThermostatDevice.FanMode.listModes());
                    modes.append("): ");
                    logger(modes.toString());
                    String modeInput = scanner.nextLine();

                    // Fan modes are matched ignoring case and without space normalisation; the
                    // break keeps the first match.
                    for (ThermostatDevice.FanMode fanMode : ThermostatDevice.FanMode.values()) {
                        if (fanMode.name().equalsIgnoreCase(modeInput.toLowerCase())) {
                            command = device.changeFanMode(fanMode);
                            break;
                        }
                    }

                } else if ("read running mode".equalsIgnoreCase(input)) {
                    // Read commands set only propertyFuture; they take no further input.
                    propertyFuture = device.readRunningMode();
                } else if ("read fan mode".equalsIgnoreCase(input)) {
                    propertyFuture = device.readFanMode();
                } else if ("read setpoint limit".equalsIgnoreCase(input)) {
                    StringBuilder modes = new StringBuilder();
                    modes.append("enter mode (");
                    modes.append(ThermostatDevice.Setpoint.listModes());
                    modes.append("): ");
                    logger(modes.toString());
                    String modeInput = scanner.nextLine();

                    for (ThermostatDevice.Setpoint setpoint : ThermostatDevice.Setpoint.values()) {
                        if (setpoint.name().equalsIgnoreCase(modeInput)) {
                            // This loop has no break; once a setpoint name matches, propertyFuture
                            // holds that setpoint's read.
                            propertyFuture = device.readSetpointLimit(setpoint);
                        }
                    }
                } else if ("change setpoint limit".equalsIgnoreCase(input)) {
                    StringBuilder modes = new StringBuilder();
                    modes.append("enter mode (");
                    modes.append(ThermostatDevice.Setpoint.listModes());
                    modes.append("): ");
                    logger(modes.toString());
                    String modeInput = scanner.nextLine();

                    logger("enter amount, where 1 = 1 degrees celsius (i.e. 21.5 = 21.5 degrees Celsius): ");
                    String amountInput = scanner.nextLine();

                    for (ThermostatDevice.Setpoint setpoint : ThermostatDevice.Setpoint.values()) {
                        if (setpoint.name().equalsIgnoreCase(modeInput)) {
                            try {
                                // This takes whole degrees as a double, so "21.5" sets 21.5
                                // degrees Celsius. Compare adjust setpoint, which takes tenths as
                                // an int.
                                command = device.setSetpointLimit(setpoint, Double.parseDouble(amountInput));
                            } catch (NumberFormatException e) {
                                logger("invalid number");
                            }
                        }
                    }
                }

                // Both values are null when the mode name matched nothing or the number failed to
                // parse.
                if (command == null && propertyFuture == null) {
                    logger("command is null");
                    continue;
                }

                if (command != null) {
                    // The cached value, if there is one, prints immediately, before the device
                    // confirms the change.
                    Optional<Property> value = command.getCachedProperty();
                    if (value.isPresent()) {
                        logger("command cache result: " + value.get().getValue());
                    }

                    // The final value prints when the future completes; a failure prints a stack
                    // trace instead.
                    command.getFuture().whenComplete((result, error) -> {
                        logger("Command: " + input + " finished");
                        if (error != null) {
                            error.printStackTrace();
                        } else {
                            logger("result: " + result.getValue());
                        }
                    });
                } else {
                    // Read commands have no cached value, so only the completed property is
                    // printed.
                    propertyFuture.whenComplete((result, error) -> {
                        logger("Command: " + input + " finished");
                        if (error != null) {
                            error.printStackTrace();
                        } else {
                            logger("result: " + result.getValue());
                        }
                    });
                }


            } else {
                logger("Unknown command; try h for a list of commands");
            }
        }
    }

    /**
     * This prints straight to standard output, so prompts and results stay visible while toggleLog
     * has the root logger off.
     */
    private final static void logger(String msg) {
        System.out.println(msg);
    }

    /**
     * The list is printed in array order, section headers included.
     */
    private final static void printCommands(String commands[]) {
        logger("Available Commands: ");
        for (String s : commands) {
            logger(s);
        }
    }

    /**
     * Every device event prints its status and device id. Only DEVICE_ADDED does more: it attaches
     * a handler that prints each property update for that device until removePropertyListeners
     * removes it.
     */
    @Override
    public void onDeviceEvent(DeviceEvent event) {
        Device d = event.getDevice();

        DeviceEventStatus eventStatus = event.getStatus();
        logger("Device Event: " + eventStatus);
        logger("Device ID: " + d.getID());

        switch (eventStatus) {
            case DEVICE_ADDED:
                // The handler receives the device and the updated property and prints the
                // property's name, value and type.
                d.addPropertyUpdateHandler((device, property) -> {
                    logger("Property update triggered for device: " + device.getID());
                    logger("Property: " + property.getName() + ", value: " + property.getValue() + ", type: " + property.getType());
                });

                break;

            // Any other status is only printed, with no further action.
            default:
                break;

        }
    }
}
