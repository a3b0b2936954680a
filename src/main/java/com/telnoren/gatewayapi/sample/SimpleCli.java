/*
 * Runs an interactive console client for a Zigbee gateway library. main connects a GatewayClient
 * over a serial UART port, switches root logging off, prints the command menu, and then hands
 * control to runMainLoop. runMainLoop reads one command name per line from stdin and dispatches it
 * to device, light, thermostat, raw Zigbee, group or OTA calls on the client until the user types
 * q, after which cleanUp shuts the client down and closes stdin. The same SimpleCli instance
 * receives device and group events from the client; it prints them and, for newly added devices,
 * attaches a printer for property updates. Static logging state written by setupLogging is later
 * read and flipped by the toggleLog command, and results come back either through blocking gets
 * with timeouts or through callbacks that print whenever their futures complete.
 */
package com.telnoren.gatewayapi.sample;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnoren.gatewayapi.ConnectionInfo;
import com.telnoren.gatewayapi.GatewayClient;
import com.telnoren.gatewayapi.Group;
import com.telnoren.gatewayapi.PropertyCommandData;
import com.telnoren.gatewayapi.RateLimitPolicy;
import com.telnoren.gatewayapi.UpgradePolicy;
import com.telnoren.gatewayapi.ZigBeeGroupProtocolMessageRequest;
import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.LightDevice;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.gatewayapi.entity.ThermostatDevice;
import com.telnoren.gatewayapi.entity.ZigbeeDevice;
import com.telnoren.gatewayapi.event.UpgradeProgress;
import com.telnoren.gatewayapi.event.device.DeviceEvent;
import com.telnoren.gatewayapi.event.device.DeviceEventHandler;
import com.telnoren.gatewayapi.event.device.DeviceEventStatus;
import com.telnoren.gatewayapi.event.group.GroupEvent;
import com.telnoren.gatewayapi.event.group.GroupEventHandler;
import com.telnoren.gatewayapi.event.group.GroupEventStatus;
import com.telnoren.gatewayapi.exception.GatewayConnectionException;
import com.telnoren.gatewayapi.exception.InvalidInputException;
import com.telnoren.gatewayapi.exception.RequestException;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zigbee.LatencyInfo;
import com.telnoren.rotarrandevicemodel.jsonsupport.JSONUtils;
import com.telnoren.rotarrandevicemodel.jsonsupport.LatencyInfoDeserializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.LatencyInfoSerializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.MessageType;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLMulticastMessage;
import com.telnoren.serial.types.UInt16;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

import belrarix.zigbee.ZigBee;
import belrarix.zigbee.zcl.cluster.FanControl;
import belrarix.zigbee.zcl.cluster.Thermostat;

/**
 * Interactive console sample. One instance is passed to the GatewayClient as its device event
 * handler and is also registered as its group event handler. Events arrive through the two
 * overrides at the bottom, while commands are read from stdin.
 */
public class SimpleCli implements DeviceEventHandler, GroupEventHandler {

    /**
     * Display text only; matching happens in runMainLoop. Lines starting with "====" are section
     * headers and empty strings are blank lines. The loop also accepts moveToLevelTransition,
     * sendZigBeeMessage and sendgroupprotocolmessage, which this list does not show.
     */
    private static final String[] commands = {
        "==== General Commands ====",
        " h - help",
        " toggleLog - turn logging on/off",
        " q - quit",
        " v - get version",
        " n - network information",
        " d - list devices and their device ids",

        "==== Gateway Client ====",
        " f - form network",
        " p - permit join (30 sec)",
        " c - close network permit join window",
        " l - dissolve network",
        " getDevicesOfType - get a list of devices of a certain type",

        "==== Device Commands ====",
        " getDeviceType - get the device type of a device",
        " getProperties - get properties for a selected device id. Will perform a network request",
        " getCachedProperties - get last known properties for a selected device id. Will be empty if there are no last cached properties",
        " getProtocolProperties - gets the properties of the device in the format of the underlying protocol (i.e. zigbee). Will perform a network request",
        " getCachedProtocolProperties - gets the last known properties of the device in the format of the underlying protocol (i.e. zigbee). Will be empty if there are no last cached properties",
        " getProperty - get a specific property. Will perform a network request",
        " getCachedProperty - get the last known value of a specific property. Will be empty if there is no last known value. Will throw exception if property doesn't exist",
        " updateProperty - update a specific property for a selected device id",
        " discoverAll - perform a full discovery of all properties on a device over the network (warning: can be slow)",
        " getConnectedGatewayId - get the ID of the Gateway that this Device is connected to",
        " bind - bind a source to a destination",
        " unbind - unbind a source to a destination",
        " enableReporting - enable reporting on properties using default parameters",
        " addSwitchHandler - map a switch device to a group id",
        " addToGroup - add a device to a group",
        " removeFromGroup - remove a device from a group",
        " kickDevice - kick a remote device off the network",
        " removePropertyListeners - remove property update listeners for the selected device",
        " ping - ping a remote device to get its round trip latency",
        "",

        "==== Light Commands ====",
        " on",
        " off",
        " moveToLevel - change the dimmable light level",
        " readLevel - read the dimmable light level",
        "",

        "==== Thermostat Commands ====",
        " readSystemMode - read the system mode, i.e. heat, cool, auto, off, etc.",
        " readFanMode - read the fan mode, i.e. off, auto, etc.",
        " readRunningMode - read the running mode of the thermostat",
        " changeSystemMode - change system mode, i.e. heat, cool, auto, off, etc.",
        " changeFanMode - change the fan mode, i.e. off, auto, etc.",
        " readOccupiedCoolingSetpoint - read the cooling setpoint",
        " readOccupiedHeatingSetpoint - read the heating setpoint",
        " setOccupiedCoolingSetpoint - set the cooling setpoint to a specific temperature",
        " setOccupiedHeatingSetpoint - set the heating setpoint to a specific temperature",
        " adjustOccupiedSetpoint - adjust the heating or cooling setpoint up or down by a specific amount",
        "",

        "==== Zigbee Commands ====",
        " readAttribute - read a zigbee attribute, knowing the cluster id and attribute id",
        " writeAttribute - write a zigbee attribute, knowing the cluster id, attribute id, data type, and byte values",
        " sendZclUnicast - send a zcl unicast, knowing the command id, payload bytes, and cluster id",
        " sendZclMulticast - send a zcl multicast, knowing the group id, command id, payload bytes, and cluster id",
        " sendZclBroadcast - send a zcl broadcast, knowing the broadcast address, command id, payload bytes, and cluster id",
        "",

        "==== Group Commands ====",
        " createGroup - create a group with group id, groupName",
        " removeGroup - remove a group, knowing the group id",
        " changeName - change the group name",
        " getGroup - gets the group with a known group id",
        " getAllGroups - gets all groups",
        " getDeviceIDs - gets the devices' id with a known group id",
        " getGroupName - gets the group name, knowing the group id",
        " assignDevice - assign a device to a group",
        " assignDeviceIfIdentifying - assign a device to a group if device is identifying itself",
        " removeDevice - remove a device from a group",
        " updateGroupProperty - update a specific property for devices in a group",
        " getGroupProperty - get a specific property of devices in a group, knowing the group id",
        "",

        "==== OTA Commands ====",
        " registerOtaFile - register an OTA file on the server",
        " deregisterOtaFile - deregister an OTA file from the server",
        " getRegisteredOtaFiles - get the registered OTA files on the server",
        " startOtaUpgrade - notify the remote device that an OTA image is available for upgrade",
        " abortOtaUpgrade - abort an ongoing OTA upgrade",
        " registerOtaProgressHandler - register the OTA upgrade progress handler, which displays upgrade progress",
        " deregisterOtaProgressHandler - deregister the OTA upgrade progress handler, which stops displaying upgrade progress",
        " setOtaUpgradePolicy - set the OTA upgrade policy of the OTA server",
        " pauseOtaUpgrade - pause an OTA upgrade",
        " unpauseOtaUpgrade - unpause an OTA upgrade",
        " setOtaUpgradeInterval - set the OTA upgrade interval time",
        " setOtaUpgradeSpeed - set the OTA upgrade speed",
        " setOtaUpgradeDelay - set a one time delay in the OTA upgrade",
        " resetRateLimitPolicy - reset the rate limit policy of the OTA upgrade to default",
        ""
    };

    /**
     * Set once by setupLogging. runMainLoop reads it in toggleLog and is only started after
     * setupLogging, so it is never null there.
     */
    private static Logger rootLogger;
    /**
     * Root logger level captured by setupLogging just before it forces the level to OFF. The else
     * branch of toggleLog writes this value back, so turning logging on again returns whatever
     * level logback had configured at startup. Nothing else assigns it after setup.
     */
    private static Level originalLogLevel;
    /**
     * Tracks the level toggleLog last set, which is either OFF or originalLogLevel.
     */
    private static Level currentLogLevel;

    /**
     * Order matters here. Connect first, then silence logging, then show the menu, then run the
     * loop, then shut down. On a failed connection the scanner is already closed; closing a
     * Scanner a second time has no effect.
     */
    public static void main(String[] args) {
        // The charset is given explicitly so that decoding stdin does not depend on the platform
        // default.
        Scanner scanner = new Scanner(System.in, "UTF-8");
        // getGatewayClient either returns a client that has connected and has both event handlers
        // in place, or returns null after printing why and closing the scanner. With no arguments
        // it can block here through several prompts, until a port connects or 'q' is typed.
        GatewayClient gw = getGatewayClient(args, scanner);

        // A null client means no connection exists. cleanUp is handed null so that it skips
        // gw.shutdown and only repeats the scanner close. The method then returns before logging,
        // the menu or the loop are touched.
        if (gw == null) {
            cleanUp(null, scanner);
            return;
        }

        // Logging is switched off only after the client has connected, so messages logged while
        // connecting still appear. It is switched off before the command list is printed so log
        // lines do not mix into the menu.
        setupLogging();

        // The menu is printed once here; after this it appears again only when the user types h.
        printCommands(commands);
        // Blocks on stdin for the rest of the session. It returns only after the user enters q,
        // because every exception raised while a command is handled is caught inside the loop and
        // printed.
        runMainLoop(gw, scanner);

        // Runs only after the loop returns. The gateway is therefore shut down before the scanner,
        // and with it System.in, is closed.
        cleanUp(gw, scanner);

        // Goes through the stdout helper, so it appears even though the root logger may still be
        // at OFF.
        logger("Exited SampleApp");
    }

    /**
     * Accepts three argument forms: none, which prompts for a port until a connection succeeds or
     * 'q' is entered; one argument, the port; or two arguments, the port and a config file path.
     * Any other count is an error. Every failure path closes the scanner and returns null. The
     * same SimpleCli instance is passed to the constructor and then registered as the group event
     * handler.
     */
    private static GatewayClient getGatewayClient(String[] args, Scanner scanner) {
        // Stays null until one of the GatewayClient constructors succeeds. The group handler
        // registration at the end dereferences it, and every branch that leaves it null returns
        // before reaching that call.
        GatewayClient gw = null;
        // The single handler object for this run. The constructors take it as the device event
        // handler, and the same reference is later passed to registerGroupEventHandler, so both
        // event kinds reach one object.
        SimpleCli simpleCli = new SimpleCli();

        // The argument count picks the mode: 0 prompts interactively, 1 is a port, 2 is a port
        // plus a config path, and anything else is rejected in the final else.
        if (args.length == 0) {
            // The line is used verbatim as the port name; only "q", ignoring case, stops the
            // prompting.
            while (true) {
                logger("Enter a serial port (i.e. /dev/ttyUSB0), or 'q' to exit:");
                // Blocks until a full line is typed. The line, including any surrounding spaces,
                // becomes the port name, and an empty line is also tried as a port.
                String input = scanner.nextLine();
                if ("q".equalsIgnoreCase(input)) {
                    logger("Quitting...");
                    scanner.close();
                    return null;
                }

                try {
                    // Connecting happens inside the constructor. A GatewayConnectionException
                    // therefore means no client exists, and the loop prints a message and asks
                    // again. On success the break leaves the loop with gw set.
                    gw = new GatewayClient(new ConnectionInfo(
                            ConnectionInfo.ConnectionType.ZIGBEE_UART, input),
                            simpleCli);
                    break;
                } catch (GatewayConnectionException e) {
                    logger("Could not connect or create GatewayClient, try again");
                }
            }
        } else if (args.length == 1) {
            // Non-interactive mode: a single connection attempt with the given port and no retry.
            String devicePort = args[0];
            try {
                gw = new GatewayClient(new ConnectionInfo(
                        ConnectionInfo.ConnectionType.ZIGBEE_UART, devicePort),
                        simpleCli);
            } catch (GatewayConnectionException e) {
                // The failing port is echoed so that a mistyped device path is visible. The
                // scanner is closed here because main will not reach cleanUp with a client.
                logger("Could not connect or create GatewayClient with port: " + devicePort);
                scanner.close();
                return null;
            }
        } else if (args.length == 2) {
            String devicePort = args[0];
            String configFilePath = args[1];
            try {
                // The three-argument constructor also receives the config file path. Failure
                // handling is the same as in the one-argument case.
                gw = new GatewayClient(new ConnectionInfo(
                        ConnectionInfo.ConnectionType.ZIGBEE_UART, devicePort),
                        simpleCli, configFilePath);
            } catch (GatewayConnectionException e) {
                logger("Could not connect or create GatewayClient with port: " + devicePort);
                scanner.close();
                return null;
            }
        } else {
            // For example, three arguments land here. No connection is attempted and the scanner
            // is closed before null is returned.
            logger("Invalid number of arguments.");
            scanner.close();
            return null;
        }

        // The group handler is registered only after construction succeeds; it is not passed to
        // the constructor the way the device handler is.
        gw.registerGroupEventHandler(simpleCli);

        return gw;
    }

    /**
     * The root logger is cast to the logback class because the slf4j Logger interface has no
     * setLevel. This therefore needs logback as the slf4j binding; any other binding fails with
     * ClassCastException. The starting level is saved so that toggleLog can restore it.
     */
    private static void setupLogging() {
        // disable logging by default
        rootLogger = (Logger) LoggerFactory.getLogger("ROOT");
        // Read before the level is changed, so this holds the level that logback configured for
        // root at startup. toggleLog puts exactly this value back.
        originalLogLevel = rootLogger.getLevel();
        // currentLogLevel briefly mirrors the saved level and is then set to OFF, so after setup
        // it matches what the root logger actually holds. The first toggleLog therefore takes the
        // branch that turns logging back on.
        currentLogLevel = originalLogLevel;
        rootLogger.setLevel(Level.OFF);
        currentLogLevel = Level.OFF;
    }

    /**
     * gw may be null when connecting failed. Closing the scanner also closes System.in, so nothing
     * can read stdin after this.
     */
    private static void cleanUp(GatewayClient gw, Scanner scanner) {
        if (gw != null) {
            // shutdown reports success as a boolean rather than throwing. A false result only
            // prints a message, and the scanner below is closed either way.
            boolean shutdown = gw.shutdown();
            if (!shutdown) {
                logger("Error shutting down gateway client, check logs");
            }
        }
        scanner.close();
    }

    /**
     * Writes straight to stdout instead of through slf4j, so CLI output stays visible while
     * toggleLog has logging turned off.
     */
    private static void logger(String msg) {
        System.out.println(msg);
    }

    /**
     * Prints each entry on its own line exactly as stored. Header strings and empty strings
     * therefore show as section titles and blank lines, with no numbering added.
     */
    private static void printCommands(String[] cmds) {
        logger("Available Commands: ");
        for (String s : cmds) {
            logger(s);
        }
    }

    private static void printDeviceEvent(
            DeviceEventStatus eventStatus, String deviceId, String deviceType, String deviceCategory) {
        // Builds one line such as "Device Event: S, Device Id: X, Device Type: T, Device Category:
        // C", where S is the status's toString text and the other three are passed in as strings
        // by onDeviceEvent.
        StringBuilder sb = new StringBuilder();
        sb.append("Device Event: ").append(eventStatus.toString()).append(", ")
                .append("Device Id: ").append(deviceId).append(", ")
                .append("Device Type: ").append(deviceType).append(", ")
                .append("Device Category: ").append(deviceCategory);

        logger(sb.toString());
    }

    private static void printGroupEvent(GroupEventStatus eventStatus, int groupId, String groupName) {
        StringBuilder sb = new StringBuilder();
        // Uses the same one-line layout as device events: the status text, then the numeric group
        // id, then the group name, for example "Group Event: S, Group Id: 5, Group Name: N".
        sb.append("Group Event: ").append(eventStatus.toString()).append(", ")
                .append("Group Id: ").append(groupId).append(", ")
                .append("Group Name: ").append(groupName);

        logger(sb.toString());
    }

    private static void printAllGroups(Collection<Group> groups) {
        // Prints one printGroupInfo line per group in the collection's iteration order. An empty
        // collection prints nothing here; getAllGroups handles the empty case itself before
        // calling this.
        for (Group group : groups) {
            printGroupInfo(group);
        }
    }

    /**
     * Separators go between ids but not after the last one. For ids a, b, c (size 3), the index
     * runs 0, 1, 2, and only 0 and 1 add ", ", giving "a, b, c". An empty group prints "No
     * device".
     */
    private static void printGroupInfo(Group group) {
        StringBuilder sb = new StringBuilder();
        sb.append("Group name: ").append(group.getGroupName())
                .append(", Group ID: ").append(group.getGroupID())
                .append(", Device IDs: ");
        // The size is taken before the loop so that the index test can recognise the last id.
        // getDeviceIDs is called a second time for the iteration itself.
        int size = group.getDeviceIDs().size();
        // The "No device" text is appended but the method still enters the loop, which adds
        // nothing for an empty collection, so the printed line ends with that text.
        if (size == 0) {
            sb.append("No device");
        }
        int index = 0;
        for (String deviceId : group.getDeviceIDs()) {
            sb.append(deviceId);
            if (index++ != size-1) {
                sb.append(", ");
            }
        }
        logger(sb.toString());
    }

    /**
     * Joins the constants with ", " and shows each toString with underscores turned into spaces,
     * so constants A_B and C print as "A B, C". The first flag flips once, after the first
     * element.
     */
    private static String listEnumNames(Enum[] values) {
        StringBuilder modes = new StringBuilder();
        boolean first = true;
        // For values A and B, the first pass only flips first to false, and the second pass adds
        // ", " before B, giving "A, B". An empty array returns an empty string.
        for (Enum e : values) {
            if (!first) {
                modes.append(", ");
            } else {
                first = !first;
            }
            modes.append(e.toString().replaceAll("_", " "));
        }
        return modes.toString();
    }

    /**
     * Reads and runs one command per iteration. Every match ignores case except
     * sendgroupprotocolmessage, which must be typed exactly in lower case. Only "q" leaves the
     * loop; any exception thrown while handling a command is caught at the bottom and printed.
     * Commands that use thenAccept or whenComplete print their results from another thread, so
     * that output can appear after the next "Enter a command:" prompt. Commands that call get with
     * a timeout block the loop until they finish.
     */
    private static void runMainLoop(GatewayClient gw, Scanner scanner) {
        // One callback instance is kept for the whole loop so that deregisterOtaProgressHandler is
        // handed the same object that was registered. A freshly built lambda would be a different
        // object. The int cast drops any fractional part of the progress, so a progress of 42.9
        // prints as 42.
        Consumer<UpgradeProgress> otaCallback = (progress) -> {
            logger("Upgrading Device Id: " + progress.getId() + ", Progress: " + (int) progress.getProgress() + " %");
            // Completion adds a second line after the progress line. The status line appears only
            // when getStatus holds a value, so a completed upgrade without a status shows just
            // those two lines.
            if (progress.isComplete()) {
                logger("Upgrading Device Id: " + progress.getId() + " Completed.");
                if (progress.getStatus().isPresent()) {
                    logger("Status: " + progress.getStatus().get());
                }
            }
        };

        // Each pass prints the prompt, reads one line and runs at most one branch. A continue
        // inside a branch ends that command early and goes straight back to the prompt.
        while (true) {
            try {
                logger("Enter a command: ");
                // The whole line is the command name. Leading or trailing spaces make it match
                // nothing, so it falls through to the unknown-command branch.
                String input = scanner.nextLine();

                if ("h".equalsIgnoreCase(input)) {
                    // Prints the same static list that main showed at startup.
                    printCommands(commands);
                } else if ("toggleLog".equalsIgnoreCase(input)) {
                    // The comparison uses identity, which works because logback levels are shared
                    // constants.
                    if (currentLogLevel != Level.OFF) {
                        // Turning logging off: root goes to OFF, and currentLogLevel records that
                        // so the next toggle takes the other branch.
                        rootLogger.setLevel(Level.OFF);
                        currentLogLevel = Level.OFF;
                    } else {
                        // Turning logging on: the level saved by setupLogging is restored and
                        // currentLogLevel copies it. Each toggleLog therefore alternates between
                        // OFF and that saved level.
                        rootLogger.setLevel(originalLogLevel);
                        currentLogLevel = originalLogLevel;
                    }
                } else if ("v".equalsIgnoreCase(input)) {
                    // A static call, so it uses no connection state from gw and works whichever
                    // port is connected.
                    logger("API Version = " + GatewayClient.getApiVersion());
                } else if ("q".equalsIgnoreCase(input)) {
                    // Leaves runMainLoop directly, without reading another line. main then shuts
                    // the client down and closes the scanner.
                    return;
                } else if ("n".equalsIgnoreCase(input)) {
                    // Queries every connection. Each answer prints asynchronously, so answers can
                    // arrive in any order.
                    for (ConnectionInfo c: gw.getConnectionInfo()) {
                        // Each callback captures its own ConnectionInfo c, so each printed line
                        // names the connection that answered. A failed future prints nothing,
                        // because only thenAccept is attached.
                        gw.getNetworkInfo(c).thenAccept((networkInformation)
                                -> logger("Information for connection " + c.getValue() + " is " + networkInformation));
                    }
                } else if ("f".equalsIgnoreCase(input)) {
                    for (ConnectionInfo c: gw.getConnectionInfo()) {
                        // Forms a network on every connection and prints the resulting network
                        // information for each connection once its future completes. As with n, a
                        // failure prints nothing.
                        gw.createNetwork(c).thenAccept((networkInformation)
                                -> logger("Information for connection " + c.getValue() + " is " + networkInformation));
                    }
                } else if ("p".equalsIgnoreCase(input)) {
                    for (ConnectionInfo c: gw.getConnectionInfo()) {
                        // 30 is the join window in seconds, matching "permit join (30 sec)" in the
                        // help. The "c" command passes 0 to close the window.
                        gw.scanForDevices(c, 30).thenAccept((networkInformation)
                                -> logger("Information for connection " + c.getValue() + " is " + networkInformation));
                    }
                } else if ("c".equalsIgnoreCase(input)) {
                    // Runs for every connection, so a join window opened with p on several
                    // connections is closed on all of them, each printing its network information
                    // when done.
                    for (ConnectionInfo c: gw.getConnectionInfo()) {
                        gw.scanForDevices(c, 0).thenAccept((networkInformation)
                                -> logger("Information for connection " + c.getValue() + " is " + networkInformation));
                    }
                } else if ("l".equalsIgnoreCase(input)) {
                    for (ConnectionInfo c: gw.getConnectionInfo()) {
                        // Dissolves the network on every connection at once, with no confirmation
                        // prompt. The resulting information prints when each future completes.
                        gw.dissolveNetwork(c).thenAccept((networkInformation)
                                -> logger("Information for connection " + c.getValue() + " is " + networkInformation));
                    }
                } else if ("d".equalsIgnoreCase(input)) {
                    // A snapshot of all known devices. An empty result prints a message and skips
                    // the numbered listing.
                    Collection<Device> devices = gw.getDevices();
                    if (devices.size() == 0) {
                        logger("No devices found on the network");
                        continue;
                    }
                    // The numbering is for display only; other commands take the device id, not
                    // this index.
                    int i = 1;
                    for (Device d : devices) {
                        StringBuilder sb = new StringBuilder();
                        // Each device line shows the id, type and category taken from its
                        // DeviceType, for example "1) Device Id: X, Type: T, Category: C".
                        sb.append(i++).append(") ")
                                .append("Device Id: ").append(d.getID()).append(", Type: ")
                                .append(d.getDeviceType().getType()).append(", Category: ")
                                .append(d.getDeviceType().getCategory());
                        logger(sb.toString());
                    }
                } else if ("getDevicesOfType".equalsIgnoreCase(input)) {
                    logger("Enter a device type (i.e. dimmable light, thermostat, occupancy sensor, combined interface, etc): ");
                    String typeStr = scanner.nextLine();
                    // The type is compared ignoring case against each device's type string.
                    Collection<Device> devices = gw.getDevices(
                        (Device device) ->  {
                            // typeStr is captured by the predicate, and a device is kept when its
                            // type string equals the input ignoring case. "Thermostat" and
                            // "thermostat", for example, select the same devices.
                            return device.getDeviceType().getType().equalsIgnoreCase(typeStr);
                        }
                    );
                    // An empty collection means no device's type string matched. The input is
                    // echoed back so that a misspelling is visible.
                    if (devices.isEmpty()) {
                        logger("Devices of type " + typeStr + " not found");
                        continue;
                    }
                    int i = 1;
                    for (Device d : devices) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(i++).append(") ")
                                .append("Device Id: ").append(d.getID()).append(", Type: ")
                                .append(d.getDeviceType().getType()).append(", Category: ")
                                .append(d.getDeviceType().getCategory());
                        logger(sb.toString());
                    }
                } else if ("getDeviceType".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    // A null result is treated as an unknown id. Every device command below
                    // repeats this lookup and null check before using the device.
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append("Device Id: ").append(d.getID()).append(", Type: ")
                            .append(d.getDeviceType().getType()).append(", Category: ")
                            .append(d.getDeviceType().getCategory());
                    logger(sb.toString());

                } else if ("getCachedProperties".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }

                    // Reads only the library's last known values, so this returns at once. An
                    // empty collection gets its own message rather than printing nothing.
                    Collection<Property> properties = d.getCachedProperties();
                    if (properties.isEmpty()) {
                        logger("No properties found");
                        continue;
                    }
                    for (Property p : properties) {
                        logger(p.toString());
                    }
                } else if ("getProperties".equalsIgnoreCase(input)) {

                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }

                    // Goes over the network and blocks for up to 30 seconds. getCachedProperties,
                    // by contrast, returns immediately from the last known values.
                    CompletableFuture<Collection<Property>> result = d.getProperties();
                    logger("Retrieving properties...");
                    try {
                        // Blocks the loop for at most 30 seconds. A timeout, an interruption or a
                        // failed future prints a message and a stack trace, and control then
                        // returns to the prompt.
                        Collection<Property> properties = result.get(30, TimeUnit.SECONDS);
                        for (Property p : properties) {
                            logger(p.toString());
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

                    // Protocol-format counterpart of getCachedProperties: no network request, and
                    // an empty collection prints a message.
                    Collection<Property> properties = d.getCachedProtocolProperties();
                    if (properties.isEmpty()) {
                        logger("No properties found");
                        continue;
                    }
                    for (Property p : properties) {
                        logger(p.toString());
                    }
                } else if ("getProtocolProperties".equalsIgnoreCase(input)) {

                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }

                    // Network request in the protocol's own format. The wait and error handling
                    // match getProperties, except that the error message also includes the
                    // exception text.
                    CompletableFuture<Collection<Property>> result = d.getProtocolProperties();
                    logger("Retrieving protocol properties...");
                    try {
                        Collection<Property> properties = result.get(30, TimeUnit.SECONDS);
                        for (Property p : properties) {
                            logger(p.toString());
                        }
                    } catch (InterruptedException | ExecutionException | TimeoutException e) {
                        logger("Error, failed to retrieve updated properties: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else if ("getProperty".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    
                    // The device is checked before the property name is asked for, so an unknown
                    // id costs only one input line.
                    Device device = gw.getDevice(idStr);
                    if (device == null) {
                        logger("Device '" + idStr + "' not found\n");
                        continue;
                    }
                    
                    logger("Enter a property name: ");
                    String propertyName = scanner.nextLine(); 
                    
                    // The name is passed on as typed. Whatever getProperty does with it shows up
                    // either as a result within 30 seconds or as one of the caught exceptions,
                    // which print only their message and no stack trace.
                    CompletableFuture<Property> p = device.getProperty(propertyName);
                    try {
                    	logger("Retrieving property '" + propertyName + "'");
                    	Property property = p.get(30, TimeUnit.SECONDS);
                    	logger(property.toString());
                    } catch (InterruptedException | ExecutionException | TimeoutException e) {
                        logger("Error, failed to retrieve updated property: " + e.getMessage());
                    }

                } else if ("getCachedProperty".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    
                    logger("Enter a property name: ");
                    String propertyName = scanner.nextLine();
                    
                    // Both lines have already been read before this lookup, so a wrong id still
                    // uses up the property name prompt, unlike getProperty.
                    Device device = gw.getDevice(idStr);
                    if (device == null) {
                        logger("device not found");
                        continue;
                    }
                    
                    // Empty when there is no cached value. If the name is unknown and
                    // getCachedProperty throws, the outer catch prints the exception.
                    Optional<Property> pOpt = device.getCachedProperty(propertyName);
                    // An empty Optional is reported as the property not being found, and the name
                    // is echoed back.
                    if (!pOpt.isPresent()) {
                        logger("Property '" + propertyName + "' not found");
                        continue;
                    }
                    
                    Property property = pOpt.get();
                    logger(property.toString());
                } else if ("enableReporting".equalsIgnoreCase(input)) {

                    logger("Enter a device id:");
                    String idStr = scanner.nextLine();

                    // Only a device id is asked for. No per-property reporting parameters are
                    // collected, because the default-reporting call takes none.
                    Device device = gw.getDevice(idStr);
                    if (device == null) {
                        logger("device not found");
                        continue;
                    }

                    try {
                        // IllegalStateException is caught alongside the future's own failures, so
                        // both kinds print only their message.
                        CompletableFuture<String> f = device.enableDefaultReporting();
                        // Waits up to 30 seconds for the status string, which is printed exactly
                        // as returned.
                        String result = f.get(30, TimeUnit.SECONDS);
                        logger("Status for command: " + result);
                    } catch (IllegalStateException | InterruptedException | ExecutionException | TimeoutException e) {
                        logger(e.getMessage());
                    }

                } else if ("bind".equalsIgnoreCase(input)) {
                    // Any exception thrown while reading ids or starting the bind is caught here
                    // and printed as a single message line, without a stack trace.
                    try {
                        logger("Enter a source id:");
                        String source = scanner.nextLine();

                        // The source must be a known device. The destination is asked for only
                        // after the source has passed this check.
                        Device sourceDevice = gw.getDevice(source);
                        if (sourceDevice == null) {
                            logger("Invalid Source Device: '" + source + "'");
                            continue;
                        }

                        logger("Enter a destination id:");
                        String destination = scanner.nextLine();

                        Device destinationDevice = gw.getDevice(destination);
                        if (destinationDevice == null) {
                            logger("Invalid Destination Device: '" + destination + "'");
                            continue;
                        }
                        logger("Enter a Property name to bind:");
                        String property = scanner.nextLine();
                        // An empty line is the only property name rejected here. Any other text is
                        // handed to bindDevice as typed.
                        if (property.isEmpty()) {
                            logger("Cannot Have Empty Property Name. Try Again");
                            continue;
                        }

                        // Bind runs asynchronously. If it fails, both lines print, and the second
                        // one shows a null result.
                        sourceDevice.bindDevice(destinationDevice.getID(), property)
                            .whenComplete((result, error) -> {
                                if (error != null) {
                                    logger("error calling bind: " + error.getMessage());
                                }
                                logger("bind device result: " + result);
                            });
                    } catch (Exception ex) {
                        logger("error: " + ex.getMessage());
                    }
                } else if ("getConnectedGatewayId".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();

                    Device device = gw.getDevice(idStr);
                    if (device == null) {
                        logger("device not found");
                        continue;
                    }

                    // "n/a" is shown when the device reports no connected gateway id.
                    logger("Connected GatewayId: " + device.getConnectedGatewayId().orElse("n/a"));
                } else if ("addToGroup".equalsIgnoreCase(input)) {

                    logger("Enter a device id:");
                    String source = scanner.nextLine();

                    // This path never consults gw.getGroup, unlike assignDevice. The numeric id is
                    // sent to the device even when the client knows no Group with that id.
                    Device d = gw.getDevice(source);
                    if (d == null) {
                        logger("no device found");
                        continue;
                    }

                    // Unlike the group commands below, this path parses the id but does not
                    // enforce the 1-254 range; the prompt's range is not checked here.
                    logger("Enter a group id (i.e. 1-254):");
                    String groupIdString = scanner.nextLine();

                    int groupId = 0;
                    try {
                        // Decimal only: "0x01" fails parseInt and prints invalid number, while "1"
                        // is accepted.
                        groupId = Integer.parseInt(groupIdString);
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }

                    // The reply is printed whenever it arrives, possibly after the next prompt.
                    CompletableFuture<String> response = d.addToGroup(groupId);
                    response.thenAccept((msg) -> logger(msg));

                } else if ("removeFromGroup".equalsIgnoreCase(input)) {
                    logger("Enter a device id:");
                    String source = scanner.nextLine();

                    Device d = gw.getDevice(source);
                    if (d == null) {
                        logger("no device found");
                        continue;
                    }

                    logger("Enter a group id (i.e. 1-254):");
                    String groupIdString = scanner.nextLine();

                    int groupId = 0;
                    try {
                        groupId = Integer.parseInt(groupIdString);
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }

                    // Mirror of addToGroup. The device-side removal is requested and its reply
                    // string printed when it arrives, and no group lookup is made.
                    CompletableFuture<String> response = d.removeFromGroup(groupId);
                    response.thenAccept((msg) -> logger(msg));

                } else if ("addSwitchHandler".equalsIgnoreCase(input)) {
                    logger("Enter a source id (i.e. the switch):");
                    String source = scanner.nextLine();

                    Device sourceDevice = gw.getDevice(source);
                    if (sourceDevice == null) {
                        logger("no device found");
                        continue;
                    }

                    logger("Enter a Group Id to re-broadcast switch message to:");
                    String groupIdString = scanner.nextLine();
                    try {
                        // The parsed value is discarded. This step only rejects non-numeric text
                        // now; the handler below parses groupIdString again for every message it
                        // forwards.
                        Integer.parseInt(groupIdString);
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }

                    // The handler lambda captures this local reference to the client. It uses it
                    // later, on each incoming message, to look up connections and send the
                    // rebroadcast.
                    GatewayClient finalGwClient = gw;
                    // Runs for every protocol message the source device delivers. It reads
                    // message.clusterId and message.commandId from the JSON and sends them on as a
                    // ZCL multicast to the group entered above. Only those two ids are carried
                    // over; no payload is copied. The frame control is fixed to a client-to-server
                    // cluster command, and the message goes out on the first connection only.
                    sourceDevice.addProtocolHandler((device, jsonMsg) -> {
                        // Every incoming message is printed raw before parsing, so a message that
                        // fails to parse is still visible.
                        logger("Rebroadcast handler: " + jsonMsg);
                        try {
                            JsonParser parser = new JsonParser();
                            // The message must be a JSON object with a "message" object holding
                            // "clusterId" and "commandId". If a key is missing, get returns null
                            // and the chained call throws. The catch below only prints that.
                            JsonObject jsonObject = parser.parse(jsonMsg).getAsJsonObject();
                            JsonObject message = jsonObject.get("message").getAsJsonObject();
                            ZCLMulticastMessage.ZCLMulticastMessageBuilder builder = new ZCLMulticastMessage.ZCLMulticastMessageBuilder();
                            // Every builder field except group, cluster, frame control and command
                            // id is fixed: the API version from the client, protocol name
                            // "zigbee", protocol version 3 and the multicast message type.
                            builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
                            builder.setProtocolName("zigbee");
                            builder.setProtocolVersion(3);
                            builder.setMessageType(MessageType.ZCL_MULTICAST);
                            // The group id was only checked to be a decimal integer above.
                            builder.setGroupID(new UInt16(Integer.parseInt(groupIdString)));
                            builder.setClusterID(message.get("clusterId").getAsString());
                            builder.setFrameControl(ZigBee.FrameConstants.FRAME_CONTROL_CLIENT_TO_SERVER_CLUSTER_CMD.toBitmap8());
                            builder.setCommandID(message.get("commandId").getAsString());

                            // If there is no connection, iterator().next() throws
                            // NoSuchElementException. It is caught below like any other failure,
                            // so no exception ever leaves the handler.
                            finalGwClient.sendProtocolMessage(finalGwClient.getConnectionInfo().iterator().next(),
                                    builder.build().toJson());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });

                } else if ("unbind".equalsIgnoreCase(input)) {
                    // Same flow as bind: source, then destination, then a non-empty property name,
                    // with the result and any error printed asynchronously when unbindDevice
                    // completes.
                    try {
                        logger("Enter a source id:");
                        String source = scanner.nextLine();

                        Device sourceDevice = gw.getDevice(source);
                        if (sourceDevice == null) {
                            logger("Invalid Source Device: '" + source + "'");
                            continue;
                        }

                        logger("Enter a destination id:");
                        String destination = scanner.nextLine();

                        Device destinationDevice = gw.getDevice(destination);
                        if (destinationDevice == null) {
                            logger("Invalid Destination Device: '" + destination + "'");
                            continue;
                        }
                        logger("Enter a Property name to unbind:");
                        String property = scanner.nextLine();
                        if (property.isEmpty()) {
                            logger("Cannot Have Empty Property Name. Try Again");
                            continue;
                        }

                        sourceDevice.unbindDevice(destinationDevice.getID(), property)
                            .whenComplete((result, error) -> {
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
                    
                    // Sent without waiting; no result or error is printed.
                    d.leaveNetwork();
                } else if ("ping".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();

                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }

                    try {
                        // ping returns its result as a JSON string, so it is parsed into
                        // LatencyInfo with the registered adapters. The wait here is up to one
                        // minute.
                        String latencyInfoString = d.ping().get(1, TimeUnit.MINUTES);

                        // A new GsonBuilder is made for each ping, and both LatencyInfo adapters
                        // are registered on it before create builds the Gson used for parsing.
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.registerTypeAdapter(LatencyInfo.class, new LatencyInfoDeserializer());
                        gsonBuilder.registerTypeAdapter(LatencyInfo.class, new LatencyInfoSerializer());

                        // Only the deserializer takes part in fromJson. The printed units are
                        // milliseconds for latency and dBm for RSSI.
                        LatencyInfo latencyInfo = gsonBuilder.create().fromJson(latencyInfoString, LatencyInfo.class);
                        // status and directOrIndirect print through getLabel in upper case. Any
                        // exception from the wait, the parse or these field reads goes to the
                        // catch below, which prints a message and the stack trace.
                        logger("[status=" + latencyInfo.status.getLabel().toUpperCase() +
                                ", directOrIndirect=" + latencyInfo.directOrIndirect.getLabel().toUpperCase() +
                                ", latency=" + latencyInfo.latency + "ms" +
                                ", lastHopLQI=" + latencyInfo.lastHopLQI +
                                ", lastHopRSSI=" + latencyInfo.lastHopRSSI + "dBm]");
                    } catch (Exception e) {
                        logger("Error, failed to retrieve latency information");
                        e.printStackTrace();
                    }
                } else if ("registerOtaFile".equalsIgnoreCase(input)) {
                    logger("Enter the OTA file path: ");
                    String otaFilePath = scanner.nextLine();
                    // The same file path is registered on every connection.
                    for (ConnectionInfo connectionInfo : gw.getConnectionInfo()) {
                        gw.registerOtaFile(otaFilePath, connectionInfo);
                    }
                } else if ("deregisterOtaFile".equalsIgnoreCase(input)) {
                    logger("Enter the OTA file path: ");
                    String otaFileName = scanner.nextLine();
                    // Deregistration takes the path text the user enters and applies it on every
                    // connection. Nothing is printed on success.
                    for (ConnectionInfo connectionInfo : gw.getConnectionInfo()) {
                        gw.deregisterOtaFile(otaFileName, connectionInfo);
                    }
                } else if ("getRegisteredOtaFiles".equalsIgnoreCase(input)) {
                    for (ConnectionInfo connectionInfo : gw.getConnectionInfo()) {
                        // Each connection keeps its own list. Files print one per line, without
                        // naming the connection they belong to.
                        List<String> registeredOtaFiles = gw.getRegisteredOtaFiles(connectionInfo);
                        // An empty list prints nothing for that connection.
                        if (!registeredOtaFiles.isEmpty()) {
                            for (String registeredOtaFile : registeredOtaFiles) {
                                logger(registeredOtaFile);
                            }
                        }
                    }
                } else if ("setOtaUpgradePolicy".equalsIgnoreCase(input)) {
                    logger("Is upgrade allowed? (true or false): ");
                    String allowUpgradeStr = scanner.nextLine();
                    // Requiring exactly true or false stops a typo from quietly being read as
                    // false, which is what equalsIgnoreCase("true") alone would do.
                    if (!allowUpgradeStr.equalsIgnoreCase("true") && !allowUpgradeStr.equalsIgnoreCase("false")) {
                        logger("Incorrect input, please enter true or false");
                        continue;
                    }
                    boolean allowUpgrade = allowUpgradeStr.equalsIgnoreCase("true");

                    // Each answer is checked before the next prompt, so a bad second or third
                    // answer discards the answers already given and the policy is not set.
                    logger("Is downgrade allowed? (true or false): ");
                    String allowDowngradeStr = scanner.nextLine();
                    if (!allowDowngradeStr.equalsIgnoreCase("true") && !allowDowngradeStr.equalsIgnoreCase("false")) {
                        logger("Incorrect input, please enter true or false");
                        continue;
                    }
                    boolean allowDowngrade = allowDowngradeStr.equalsIgnoreCase("true");

                    logger("Are all upgrades allowed? (true or false): ");
                    String allowAllUpgradesStr = scanner.nextLine();
                    if (!allowAllUpgradesStr.equalsIgnoreCase("true") && !allowAllUpgradesStr.equalsIgnoreCase("false")) {
                        logger("Incorrect input, please enter true or false");
                        continue;
                    }
                    boolean allowAllUpgrades = allowAllUpgradesStr.equalsIgnoreCase("true");

                    UpgradePolicy.UpgradePolicyBuilder builder = new UpgradePolicy.UpgradePolicyBuilder();
                    builder.setAllowUpgrade(allowUpgrade);
                    builder.setAllowDowngrade(allowDowngrade);
                    builder.setAllowAllUpgrades(allowAllUpgrades);
                    // The policy is built only after all three answers have passed. It is then
                    // handed to the client's internal OTA handler, with no result printed.
                    UpgradePolicy policy = builder.create();
                    // This policy is set on the internal OTA handler as a whole, whereas the
                    // rate-limit commands below each target one device.
                    gw.getInternalOtaHandler().setOtaUpgradePolicy(policy);
                } else if ("startOtaUpgrade".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }
                    // Starting goes to the device directly and nothing is printed. Upgrade
                    // progress is visible only after registerOtaProgressHandler has been run.
                    d.startOtaUpgrade();
                } else if ("abortOtaUpgrade".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }
                    // Abort is called on the device itself. pause, unpause and the rate-limit
                    // commands below instead go through the client's internal OTA handler with the
                    // device as an argument.
                    d.abortOtaUpgrade();
                } else if ("pauseOtaUpgrade".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }
                    gw.getInternalOtaHandler().pauseOtaUpgrade(d);
                } else if ("unpauseOtaUpgrade".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }
                    gw.getInternalOtaHandler().unpauseOtaUpgrade(d);
                } else if ("setOtaUpgradeInterval".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }

                    logger("Enter an upgrade interval in milliseconds: ");
                    String intervalStr = scanner.nextLine();
                    // Starts at 0 and is overwritten when parsing succeeds. A parse failure
                    // returns to the prompt before any policy is built.
                    int interval = 0;
                    try {
                        interval = Integer.parseInt(intervalStr);
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }

                    // The delay is set to zero explicitly and the interval is taken in
                    // milliseconds, so 250 becomes Duration.ofMillis(250). Fields not set here are
                    // left to the builder.
                    RateLimitPolicy.RateLimitPolicyBuilder builder = new RateLimitPolicy.RateLimitPolicyBuilder();
                    builder.setOtaUpgradeDelay(Duration.ofSeconds(0));
                    builder.setOtaUpgradeInterval(Duration.ofMillis(interval));
                    RateLimitPolicy policy = builder.create();
                    // Applied to the chosen device only, through the internal OTA handler. Nothing
                    // is printed on success.
                    gw.getInternalOtaHandler().setRateLimitPolicy(d, policy);
                } else if ("setOtaUpgradeSpeed".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }

                    logger("Enter an upgrade speed percentage: ");
                    String speedStr = scanner.nextLine();
                    int speed = 0;
                    try {
                        speed = Integer.parseInt(speedStr);
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }

                    // Only the delay (zero) and the speed percentage are set here. The speed is
                    // passed on without a range check.
                    RateLimitPolicy.RateLimitPolicyBuilder builder = new RateLimitPolicy.RateLimitPolicyBuilder();
                    builder.setOtaUpgradeDelay(Duration.ofSeconds(0));
                    builder.setOtaUpgradeSpeed(speed);
                    RateLimitPolicy policy = builder.create();
                    gw.getInternalOtaHandler().setRateLimitPolicy(d, policy);
                } else if ("setOtaUpgradeDelay".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }

                    logger("Enter an upgrade delay in seconds: ");
                    String delayStr = scanner.nextLine();
                    // A long is parsed because Duration.ofSeconds takes a long. For example, 90
                    // becomes a delay of 90 seconds.
                    long delay = 0;
                    try {
                        delay = Long.parseLong(delayStr);
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }

                    RateLimitPolicy.RateLimitPolicyBuilder builder = new RateLimitPolicy.RateLimitPolicyBuilder();
                    builder.setOtaUpgradeDelay(Duration.ofSeconds(delay));
                    // A delay policy also sets speed to 100, so the entered delay is not combined
                    // with a reduced speed.
                    builder.setOtaUpgradeSpeed(100);
                    RateLimitPolicy policy = builder.create();
                    gw.getInternalOtaHandler().setRateLimitPolicy(d, policy);
                } else if ("resetRateLimitPolicy".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }
                    // Returns the device's rate limiting to the handler's default. The policy that
                    // was in place before is not shown.
                    gw.getInternalOtaHandler().resetRateLimitPolicy(d);
                } else if ("registerOtaProgressHandler".equalsIgnoreCase(input)) {
                    // Registers the single otaCallback built above, the same instance that
                    // deregisterOtaProgressHandler removes.
                    gw.registerOtaProgressHandler(otaCallback);
                } else if ("deregisterOtaProgressHandler".equalsIgnoreCase(input)) {
                    gw.deregisterOtaProgressHandler(otaCallback);
                } else if ("removePropertyListeners".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }
                    // Removes every property update handler on the device, including the one
                    // onDeviceEvent adds on DEVICE_ADDED.
                    boolean removed = d.removeAllPropertyUpdateHandlers();
                    // The boolean tells a device that had handlers apart from one that had none,
                    // and each case gets its own message.
                    if (removed) {
                        logger("All property update handlers removed");
                    } else {
                        logger("No property update handlers to remove");
                    }
                    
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
                    // Only the name and the value come from input; the second constructor argument
                    // is always "na". The same form is used for group writes.
                    Property property = new Property(propertyId, "na", writeValue);
                    // When the write completes, either the error message or the returned value
                    // prints. A null result with no error prints nothing at all.
                    d.updateProperty(property)
                        .getFuture().whenComplete((result, throwable) -> {
                            if(throwable != null) {
                                logger("error: " + throwable.getMessage());
                            } else if(result != null) {
                                logger("result: " + result.getValue());
                            }
                        });
                } else if ("discoverAll".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }
                    // Discovery runs in the background, and each property is printed as the
                    // collection arrives. Only a successful completion prints anything.
                    CompletableFuture<Collection<Property>> properties = d.discoverAllProperties();
                    logger("Performing discovery of all properties (can take a while)...");
                    properties.thenAccept((collection) -> {
                        for (Property p : collection) {
                            logger("Discovered: " + p.toString());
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
                    // Only LightDevice instances accept on, off and the level commands. Any other
                    // device is rejected before a level or transition is asked for.
                    if (!(d instanceof LightDevice)) {
                        logger("device is not a light");
                        continue;
                    }
                    LightDevice light = (LightDevice) d;

                    CompletableFuture<Property> f = null;
                    // The input is tested again to choose between on and off inside this shared
                    // branch.
                    if ("on".equalsIgnoreCase(input)) {
                        f = light.on().getFuture();
                    } else if ("off".equalsIgnoreCase(input)) {
                        f = light.off().getFuture();
                    }

                    // Only failures print; a successful on or off is silent.
                    if (f != null) {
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

                    // The percentage is passed on without a range check.
                    logger("Enter a level (as percent, 0-100): ");
                    String levelPercentageStr = scanner.nextLine();

                    int levelPercentage = 0;
                    try {
                        levelPercentage = Integer.parseInt(levelPercentageStr);
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }

                    LightDevice light = (LightDevice) d;
                    // The level is sent without waiting. The call's result is neither awaited nor
                    // printed, so a failure is not shown here.
                    light.moveToLevel(levelPercentage);
                } else if ("moveToLevelTransition".equalsIgnoreCase(input)) {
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
                        levelPercentage = Integer.parseInt(levelPercentageStr);
                    } catch (NumberFormatException e) {
                        logger(levelPercentageStr + " is an invalid number");
                        continue;
                    }

                    // The time is given in tenths of a second, so 15 means 1.5 seconds.
                    logger("Enter a transition time (in tenth of a second, bigger than 0): ");
                    String transitionTimeStr = scanner.nextLine();
                    int transitionTime = 0;
                    try {
                        transitionTime = Integer.parseInt(transitionTimeStr);
                    } catch (NumberFormatException e) {
                        logger(transitionTimeStr + " is an invalid number");
                        continue;
                    }

                    LightDevice light = (LightDevice) d;
                    // Level and transition are passed on exactly as parsed, for example 50 and 15
                    // for half level over 1.5 seconds, with no result printed.
                    light.moveToLevel(levelPercentage, transitionTime);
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
                    // Waits up to five seconds. On failure or timeout an error message is
                    // printed.
                    String level = light.readLevel().get(5, TimeUnit.SECONDS).getValue();
                    logger("Light Level for " + light.getID() + ": " + level);
                    } catch (InterruptedException | ExecutionException | TimeoutException e) {
                        logger("Error, failed to read light level: " + e);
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
                        // The JSON is sent to the device unchanged, and the result is written to
                        // stderr rather than stdout.
                        CompletableFuture<String> future = d.sendProtocolMessage(json);
                        // Waits up to 30 seconds. A timeout, an interruption or a failure prints
                        // only a stack trace.
                        String result = future.get(30, TimeUnit.SECONDS);
                        System.err.println("Result: " + result);
                    } catch (InvalidInputException e) {
                        logger("Invalid JSON: " + json);
                        e.printStackTrace();
                    } catch (InterruptedException | ExecutionException | TimeoutException e) {
                        e.printStackTrace();
                    }
                } else if ("changeSystemMode".equalsIgnoreCase(input)
                        || "changeFanMode".equalsIgnoreCase(input)
                        || "readSystemMode".equalsIgnoreCase(input)
                        || "readFanMode".equalsIgnoreCase(input)
                        || "readRunningMode".equalsIgnoreCase(input)
                        || "readOccupiedCoolingSetpoint".equalsIgnoreCase(input)
                        || "readOccupiedHeatingSetpoint".equalsIgnoreCase(input)
                        || "setOccupiedCoolingSetpoint".equalsIgnoreCase(input)
                        || "setOccupiedHeatingSetpoint".equalsIgnoreCase(input)
                        || "adjustOccupiedSetpoint".equalsIgnoreCase(input)) {

                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }

                    // Every thermostat sub-command shares this lookup and type check, so the
                    // device id is always asked for before any mode or value.
                    if (!(d instanceof ThermostatDevice)) {
                        logger("device is not a thermostat");
                        continue;
                    }

                    ThermostatDevice device = (ThermostatDevice) d;

                    // Each thermostat sub-command sets at most one of these. Writes return a
                    // PropertyCommandData, which has a cached value and a future; reads return
                    // only a future.
                    PropertyCommandData command = null;
                    CompletableFuture<Property> propertyFuture = null;

                    if ("readSystemMode".equalsIgnoreCase(input)) {
                        // Reads return only a future. It is handled asynchronously by the else
                        // branch at the end of this command.
                        propertyFuture = device.readSystemMode();
                    } else if ("changeSystemMode".equalsIgnoreCase(input)) {
                        // The prompt lists the modes through listEnumNames; for constants A_B and
                        // C it reads "enter mode (A B, C): ".
                        StringBuilder modes = new StringBuilder();
                        modes.append("enter mode (");
                        modes.append(listEnumNames(Thermostat.SystemModeEnum.values()));
                        modes.append("): ");

                        logger(modes.toString());
                        String value = scanner.nextLine();

                        for (Thermostat.SystemModeEnum systemMode : Thermostat.SystemModeEnum.values()) {
                            // Underscores are dropped from the constant name and spaces from the
                            // input before a case-insensitive compare. For a constant named
                            // FOO_BAR, "foo bar", "FooBar" and "FOO BAR" all match, so the text
                            // listEnumNames shows can be typed back as shown.
                            if (systemMode.name().replace("_", "").equalsIgnoreCase(value.replace(" ", ""))) {
                                // The first matching constant wins. If none matches, command stays
                                // null and the check after the sub-commands prints "command is
                                // null".
                                command = device.changeSystemMode(systemMode);
                                break;
                            }
                        }
                    } else if ("adjustOccupiedSetpoint".equalsIgnoreCase(input)) {
                        CompletableFuture<String> setpointCommand = null;

                        StringBuilder modes = new StringBuilder();
                        modes.append("enter mode (");
                        modes.append(listEnumNames(Thermostat.SetpointModeEnum.values()));
                        modes.append("): ");

                        logger(modes.toString());
                        String modeInput = scanner.nextLine();
                        // The stated range is not enforced here; the number is passed through as
                        // parsed.
                        logger("enter amount (from -12.7 to 12.7 degrees): ");
                        String amountInput = scanner.nextLine();

                        // The mode must equal the constant's name(), ignoring case, with
                        // underscores typed as underscores. Unlike changeSystemMode, spaces are
                        // not treated as underscores here.
                        for (Thermostat.SetpointModeEnum setpoint : Thermostat.SetpointModeEnum.values()) {
                            // Enum names are unique, so at most one constant matches and
                            // setpointCommand is assigned at most once, even though the loop does
                            // not break.
                            if (setpoint.name().equalsIgnoreCase(modeInput)) {
                                Double amountNumber;
                                try {
                                    // The continue here belongs to the inner for loop, not the
                                    // command loop. On a bad number setpointCommand stays null,
                                    // and the check below prints "command did not succeed" instead
                                    // of "invalid number" being the last word.
                                    amountNumber = Double.parseDouble(amountInput);
                                } catch (NumberFormatException e) {
                                    logger("invalid number");
                                    continue;
                                }
                                // The parsed amount is passed as a Double exactly as parsed;
                                // "-1.5", for example, is sent as -1.5.
                                setpointCommand = device.adjustOccupiedSetpoint(setpoint, amountNumber);
                            }
                        }

                        // A future that has already failed is reported at once. Otherwise the
                        // result is printed whenever it arrives.
                        if (setpointCommand == null || setpointCommand.isCompletedExceptionally()) {
                            logger("command did not succeed");
                        } else {
                            // Prints a finished line with the command name as typed, then either
                            // the error message or the result string.
                            setpointCommand.whenComplete((result, error) -> {
                                logger("Command: " + input + " finished");
                                if (error != null) {
                                    logger("error: " + error.getMessage());
                                } else {
                                    logger("result: " + result);
                                }
                            });
                        }
                    } else if ("changeFanMode".equalsIgnoreCase(input)) {
                        StringBuilder modes = new StringBuilder();
                        modes.append("enter mode (");
                        modes.append(listEnumNames(FanControl.FanModeEnum.values()));
                        modes.append("): ");
                        logger(modes.toString());
                        String modeInput = scanner.nextLine();
                        for (FanControl.FanModeEnum fanMode : FanControl.FanModeEnum.values()) {
                            // The fan mode must equal the constant's name() ignoring case. The
                            // toLowerCase call does not change the outcome.
                            if (fanMode.name().equalsIgnoreCase(modeInput.toLowerCase())) {
                                // Assigns a write command that the blocking path below handles;
                                // the loop stops at the first matching constant.
                                command = device.changeFanMode(fanMode);
                                break;
                            }
                        }
                    } else if ("readRunningMode".equalsIgnoreCase(input)) {
                        propertyFuture = device.readRunningMode();
                    } else if ("readFanMode".equalsIgnoreCase(input)) {
                        propertyFuture = device.readFanMode();
                    } else if ("readOccupiedCoolingSetpoint".equalsIgnoreCase(input)) {
                        propertyFuture = device.readOccupiedCoolingSetpoint();
                    } else if ("readOccupiedHeatingSetpoint".equalsIgnoreCase(input)) {
                        propertyFuture = device.readOccupiedHeatingSetpoint();
                    } else if ("setOccupiedCoolingSetpoint".equalsIgnoreCase(input)) {
                        logger("enter temperature (i.e. 24.5): ");
                        String amountInput = scanner.nextLine();
                        Double amountNumber;
                        try {
                            // Double.parseDouble also accepts forms such as "NaN" and "Infinity";
                            // nothing here filters them out.
                            amountNumber = Double.parseDouble(amountInput);
                        } catch (NumberFormatException e) {
                            logger("invalid number");
                            continue;
                        }

                        // Writes return a PropertyCommandData and are handled by the blocking path
                        // below, together with changeSystemMode and changeFanMode.
                        command = device.setOccupiedCoolingSetpoint(amountNumber);
                    } else if ("setOccupiedHeatingSetpoint".equalsIgnoreCase(input)) {
                        logger("enter temperature (i.e. 22.0): ");
                        String amountInput = scanner.nextLine();
                        Double amountNumber;
                        try {
                            amountNumber = Double.parseDouble(amountInput);
                        } catch (NumberFormatException e) {
                            logger("invalid number");
                            continue;
                        }

                        command = device.setOccupiedHeatingSetpoint(amountNumber);
                    }

                    // Both are null when the typed mode matched no constant. They are also always
                    // null after adjustOccupiedSetpoint, which reports through its own future
                    // above and so also prints this line.
                    if (command == null && propertyFuture == null) {
                        logger("command is null");
                        continue;
                    }

                    // The write path blocks the command loop. The read path in the else branch
                    // returns to the prompt at once.
                    if (command != null) {

                        // The last known value is printed first. The command then blocks for up to
                        // 45 seconds waiting for the device's own result.
                        Optional<Property> value = command.getCachedProperty();
                        if (value.isPresent()) {
                            logger("command cache result: " + value.get().getValue());
                        }
                        try {
                            // Waits up to 45 seconds for the value that the device itself reports
                            // back.
                            Property property = command.getFuture().get(45, TimeUnit.SECONDS);
                            logger("Command: " + input + " finished");
                            logger("result: " + property.getValue());

                        } catch (InterruptedException | TimeoutException ex) {
                            // An interruption is reported with the same timeout message as a real
                            // timeout.
                            logger(input + " command timeout");
                        } catch (ExecutionException ex) {
                            // The cause holds the underlying failure, so its message is printed
                            // rather than the ExecutionException wrapper's.
                            logger(input + " failed: " + ex.getCause().getMessage());
                        }
                    } else {
                        // Read path: the result prints when it arrives, and a failure prints a
                        // stack trace instead of a message.
                        propertyFuture.whenComplete((result, error) -> {
                            logger("Command: " + input + " finished");
                            if (error != null) {
                                error.printStackTrace();
                            } else {
                                logger("result: " + result.getValue());
                            }
                        });
                    }
                } else if ("readAttribute".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }
                    if ( !(d instanceof ZigbeeDevice) ) {
                        logger("not a zigbee device");
                        continue;
                    }

                    // Zigbee device
                    logger("Enter cluster id as hex string (i.e: 0x0000): ");
                    String clusterIdStr = scanner.nextLine();
                    // The cluster id is read as a 16-bit hex value through parseUInt16. Anything
                    // that call throws on bad input is not caught here and reaches the outer
                    // catch.
                    int clusterId = JSONUtils.parseUInt16(clusterIdStr).getValue();

                    logger("Enter attribute id as hex string (i.e. 0x0001): ");
                    String attrIdStr = scanner.nextLine();
                    int attributeId = JSONUtils.parseUInt16(attrIdStr).getValue();

                    // cast to zigbee device
                    ZigbeeDevice z = (ZigbeeDevice) d;
                    try {
                        // Waits up to five seconds. Any failure, including a timeout, prints only
                        // its message.
                        Property p = z.readAttribute(clusterId, attributeId).get(5, TimeUnit.SECONDS);
                        logger(p.toString());
                    } catch(Exception e) {
                        logger("read attr error: " + e.getMessage());
                    }
                } else if ("writeAttribute".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);
                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }
                    if ( !(d instanceof ZigbeeDevice) ) {
                        logger("not a zigbee device");
                        continue;
                    }

                    // Zigbee device
                    logger("Enter cluster id as hex string (i.e: 0x0000): ");
                    String clusterIdStr = scanner.nextLine();
                    int clusterId = JSONUtils.parseUInt16(clusterIdStr).getValue();

                    logger("Enter attribute id as hex string (i.e. 0x0001): ");
                    String attrIdStr = scanner.nextLine();
                    int attributeId = JSONUtils.parseUInt16(attrIdStr).getValue();

                    logger("Enter data type as hex string (i.e. bool:0x10, uint8:0x21, uint16:0x22, int8:0x28, int16:0x29): ");
                    String dataTypeStr = scanner.nextLine();
                    // The data type is an 8-bit value from parseUInt8, held in a short.
                    short dataType = JSONUtils.parseUInt8(dataTypeStr).getValue();

                    logger("Enter value as byte array (i.e. entered as LSB, so 2700 would be 8c 0a ): ");
                    String valueStr = scanner.nextLine();
                    // Spaces are removed first, so "8c 0a" and "8c0a" give the same bytes. Each
                    // field is entered least significant byte first: 2700 is 0x0A8C, so it is
                    // typed as 8c 0a.
                    byte[] value = SerialUtil.hexStringToLSBByteArray(valueStr.replaceAll(" ", ""));


                    // cast to zigbee device
                    try {
                        ZigbeeDevice z = (ZigbeeDevice) d;
                        Property p = z.writeAttribute(clusterId, attributeId, dataType, value)
                                .get(5, TimeUnit.SECONDS);
                        logger(p.toString());
                    } catch(Exception e) {
                        logger("write attr error: " + e.getMessage());
                    }
                } else if ("sendZclUnicast".equalsIgnoreCase(input)) {
                    logger("Enter a device id: ");
                    String idStr = scanner.nextLine();
                    Device d = gw.getDevice(idStr);

                    if (d == null) {
                        logger("Device not found");
                        continue;
                    }
                    if ( !(d instanceof ZigbeeDevice) ) {
                        logger("not a zigbee device");
                        continue;
                    }

                    //command ID in Hex
                    logger("Enter command id as hex string (i.e. 0x01): ");
                    String cmdIdStr = scanner.nextLine();
                    // The command id is parsed as 8-bit and the cluster id as 16-bit, matching the
                    // two parse helpers used.
                    short commandId = JSONUtils.parseUInt8(cmdIdStr).getValue();

                    //cluster ID in hex
                    logger("Enter cluster id as hex string (i.e: 0x0000): ");
                    String clusterIdStr = scanner.nextLine();
                    int clusterId = JSONUtils.parseUInt16(clusterIdStr).getValue();

                    //data
                    logger("Enter the payload as byte array, or enter for none (i.e. each field in the payload is entered as LSB, so 2700 would be 8c 0a ): ");
                    String payloadStr = scanner.nextLine();
                    // Pressing enter passes an empty string to the converter; the prompt offers
                    // this as the no-payload case.
                    byte[] payload = SerialUtil.hexStringToLSBByteArray(payloadStr.replaceAll(" ", ""));

                    logger("Is it cluster specific? (true or false): ");
                    String clusterSpecificStr = scanner.nextLine();
                    if(!(clusterSpecificStr.equalsIgnoreCase("true")) && !(clusterSpecificStr.equalsIgnoreCase("false"))){
                        logger("Incorrect input, please enter true or false");
                        continue;
                    }
                    boolean clusterSpecific = clusterSpecificStr.equalsIgnoreCase("true");

                    //requires response
                    logger("Does command require a response? (true or false): ");
                    String requiresResponseStr = scanner.nextLine();
                    if(!(requiresResponseStr.equalsIgnoreCase("true")) && !(requiresResponseStr.equalsIgnoreCase("false"))){
                        logger("Incorrect input, please enter true or false");
                        continue;
                    }
                    boolean requiresResponse = requiresResponseStr.equalsIgnoreCase("true");

                    try {
                        ZigbeeDevice z = (ZigbeeDevice) d;
                        // assuming client to server
                        // using endpoint 0x00

                        Property p = z.sendZclCommand(commandId, payload, clusterId, 0, true, clusterSpecific, requiresResponse).get(5, TimeUnit.SECONDS);

                        logger(p.toString());

                    } catch (Exception e) {
                        logger("send zcl command error: " + e.getMessage());
                    }



                } else if ("sendZclMulticast".equalsIgnoreCase(input)) {
                    // get group id
                    logger("Enter group id as hex string (i.e. 0x0000)");
                    String groupIdStr = scanner.nextLine();
                    // This group id is read as hex and is not checked against 1-254, unlike the
                    // decimal ids of the group commands.
                    int groupId = JSONUtils.parseUInt16(groupIdStr).getValue();

                    //command ID in Hex
                    logger("Enter command id as hex string (i.e. 0x01): ");
                    String cmdIdStr = scanner.nextLine();
                    short commandId = JSONUtils.parseUInt8(cmdIdStr).getValue();

                    //cluster ID in hex
                    logger("Enter cluster id as hex string (i.e: 0x0000): ");
                    String clusterIdStr = scanner.nextLine();
                    int clusterId = JSONUtils.parseUInt16(clusterIdStr).getValue();

                    //data
                    logger("Enter the payload as byte array, or enter for none (i.e. each field in the payload is entered as LSB, so 2700 would be 8c 0a ): ");
                    String payloadStr = scanner.nextLine();
                    byte[] payload = SerialUtil.hexStringToLSBByteArray(payloadStr.replaceAll(" ", ""));

                    //is it cluster specific
                    logger("Is it cluster specific? (true or false): ");
                    String clusterSpecificStr = scanner.nextLine();
                    if(!(clusterSpecificStr.equalsIgnoreCase("true")) && !(clusterSpecificStr.equalsIgnoreCase("false"))){
                        logger("Incorrect input, please enter true or false");
                        continue;
                    }
                    boolean clusterSpecific = clusterSpecificStr.equalsIgnoreCase("true");

                    //requires response
                    logger("Does command require a response? (true or false): ");
                    String requiresResponseStr = scanner.nextLine();
                    if(!(requiresResponseStr.equalsIgnoreCase("true")) && !(requiresResponseStr.equalsIgnoreCase("false"))){
                        logger("Incorrect input, please enter true or false");
                        continue;
                    }
                    boolean requiresResponse = requiresResponseStr.equalsIgnoreCase("true");


                    try {
                        // Only gateway devices that are Zigbee devices take part; any others are
                        // skipped.
                        Collection<Device> gwDevices = gw.getGatewayDevices();
                        // One future per Zigbee gateway device is collected first, so every
                        // multicast is sent before any result is awaited.
                        Collection<CompletableFuture<Collection<Property>>> futures = new ArrayList<>();

                        // assuming client to server
                        // using endpoint 0x00
                        for(Device d : gwDevices) {
                            if (d instanceof ZigbeeDevice) {
                                ZigbeeDevice z = (ZigbeeDevice) d;
                                futures.add(z.sendZclMulticastCommand(groupId, commandId, payload, clusterId, 0, true, clusterSpecific, requiresResponse));
                            }
                        }
                        for(CompletableFuture<Collection<Property>> f : futures) {
                            // Futures are awaited in order, each for up to one minute. The first
                            // failure jumps to the catch, and any remaining results are not
                            // printed.
                            Collection<Property> properties = f.get(1, TimeUnit.MINUTES);
                            properties.forEach((property) -> {
                                logger(property.toString());
                            });
                        }

                    } catch (Exception e) {
                        // get wraps a failed future in ExecutionException, so the RequestException
                        // carrying the error code is found as the cause, not as e itself.
                        if (e.getCause() instanceof RequestException) {
                            RequestException re = (RequestException) e.getCause();
                            logger("send zcl multicast command error: " + re.getMessage() + ", errorCode: " + re.getErrorCode());
                        } else {
                            // Other failures, including a timeout, print the exception's own
                            // message.
                            logger("send zcl multicast command error: " + e.getMessage());
                        }
                    }

                } else if ("sendZclBroadcast".equalsIgnoreCase(input)) {
                    // get broadcast address
                    logger("Enter broadcast address as hex string (i.e. 0xFD)");
                    String broadcastAddress = scanner.nextLine();
                    // Every "0x" is removed before the hex check, so "0xFD" is validated and sent
                    // as "FD".
                    broadcastAddress = broadcastAddress.replace("0x", "");

                    // validHexString checks the address after the prefix is removed. A failure
                    // returns to the prompt before any further input is read.
                    if (!SerialUtil.validHexString(broadcastAddress)) {
                        logger("Invalid broadcast address: " + broadcastAddress);
                        continue;
                    }

                    //command ID in Hex
                    logger("Enter command id as hex string (i.e. 0x01): ");
                    String cmdIdStr = scanner.nextLine();
                    short commandId = JSONUtils.parseUInt8(cmdIdStr).getValue();

                    //cluster ID in hex
                    logger("Enter cluster id as hex string (i.e: 0x0000): ");
                    String clusterIdStr = scanner.nextLine();
                    int clusterId = JSONUtils.parseUInt16(clusterIdStr).getValue();

                    //data
                    logger("Enter the payload as byte array, or enter for none (i.e. each field in the payload is entered as LSB, so 2700 would be 8c 0a ): ");
                    String payloadStr = scanner.nextLine();
                    byte[] payload = SerialUtil.hexStringToLSBByteArray(payloadStr.replaceAll(" ", ""));

                    logger("Is it cluster specific? (true or false): ");
                    String clusterSpecificStr = scanner.nextLine();
                    if(!(clusterSpecificStr.equalsIgnoreCase("true")) && !(clusterSpecificStr.equalsIgnoreCase("false"))){
                        logger("Incorrect input, please enter true or false");
                        continue;
                    }
                    boolean clusterSpecific = clusterSpecificStr.equalsIgnoreCase("true");

                    //requires response
                    logger("Does command require a response? (true or false): ");
                    String requiresResponseStr = scanner.nextLine();
                    if(!(requiresResponseStr.equalsIgnoreCase("true")) && !(requiresResponseStr.equalsIgnoreCase("false"))){
                        logger("Incorrect input, please enter true or false");
                        continue;
                    }
                    boolean requiresResponse = requiresResponseStr.equalsIgnoreCase("true");


                    try {
                        // Same fan-out as sendZclMulticast: one broadcast per Zigbee gateway
                        // device, then results awaited in order, up to a minute each.
                        Collection<Device> gwDevices = gw.getGatewayDevices();
                        Collection<CompletableFuture<Collection<Property>>> futures = new ArrayList<>();

                        // using endpoint 0x00
                        for(Device d : gwDevices) {
                            if (d instanceof ZigbeeDevice) {
                                ZigbeeDevice z = (ZigbeeDevice) d;
                                // The address goes on as the hex string without its prefix, not as
                                // a parsed number.
                                futures.add(z.sendZclBroadcastCommand(broadcastAddress, commandId, payload, clusterId, 0, true, clusterSpecific, requiresResponse));
                            }
                        }
                        for(CompletableFuture<Collection<Property>> f : futures) {
                            Collection<Property> properties = f.get(1, TimeUnit.MINUTES);
                            properties.forEach((property) -> {
                                logger(property.toString());
                            });
                        }

                    } catch (Exception e) {
                        // As with multicast, the cause is checked so that a RequestException's
                        // error code is shown.
                        if (e.getCause() instanceof RequestException) {
                            RequestException re = (RequestException) e.getCause();
                            logger("send zcl broadcast command error: " + re.getMessage() + ", errorCode: " + re.getErrorCode());
                        } else {
                            logger("send zcl broadcast command error: " + e.getMessage());
                        }
                    }

                } else if ("createGroup".equalsIgnoreCase(input)) {
                    logger("Enter a group id (i.e. 1-254):");
                    String groupIdStr = scanner.nextLine();

                    int groupId = 0;
                    try {
                        groupId = Integer.parseInt(groupIdStr);
                        // Group ids must lie in 1..0xFE (1..254), matching the prompt. For
                        // example, 0 and 255 are rejected. The range check sits inside the try, so
                        // both a range error and a parse error skip the command.
                        if (groupId < 1 || groupId > 0xFE){
                            logger("Invalid group ID: " + groupId);
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }

                    logger("Enter group name: ");
                    String groupName = scanner.nextLine();

                    // An empty result is reported as the id already existing.
                    Optional<Group> group = gw.createGroup(groupId, groupName);
                    if (group.isPresent()) {
                        // Success echoes the id as typed. "05", for example, prints as 05 even
                        // though 5 was used.
                        logger("Group " + groupName + " with group ID " + groupIdStr + " created successfully.");
                    } else {
                        logger("Create group command failed, group ID " + groupIdStr + " already exists.");
                    }
                } else if ("removeGroup".equalsIgnoreCase(input)) {
                    logger("Enter a group id (i.e. 1-254):");
                    String groupIdStr = scanner.nextLine();

                    int groupId = 0;
                    try {
                        groupId = Integer.parseInt(groupIdStr);
                        if (groupId < 1 || groupId > 0xFE){
                            logger("Invalid group ID: " + groupId);
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }
                    // The group must already be known to the client. removeGroup is only called
                    // with an existing Group object.
                    Optional<Group> group = gw.getGroup(groupId);
                    if (!group.isPresent()) {
                        logger("Group does not exist.");
                        continue;
                    }
                    // Blocking here keeps the loop from prompting again until the removal
                    // finishes. If it takes longer than a minute, a TimeoutException reaches the
                    // outer catch.
                    CompletableFuture<Boolean> response = gw.removeGroup(group.get());

                    // Attached before the blocking get, so the outcome message prints once the
                    // removal completes.
                    response.thenAccept((removed) -> {
                        if (removed) {
                            logger("Group removed successfully");
                        } else {
                            logger("Failed to remove group.");
                        }
                    });

                    // wait for 1 minute
                    response.get(1, TimeUnit.MINUTES);

                } else if ("changeName".equalsIgnoreCase(input)) {
                    logger("Enter a group id (i.e. 1-254):");
                    String groupIdStr = scanner.nextLine();

                    int groupId = 0;
                    try {
                        groupId = Integer.parseInt(groupIdStr);
                        if (groupId < 1 || groupId > 0xFE){
                            logger("Invalid group ID: " + groupId);
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }
                    Optional<Group> groupOpt = gw.getGroup(groupId);
                    if (groupOpt.isPresent()) {
                        Group group = groupOpt.get();
                        logger("Enter a new group name: ");
                        String newName = scanner.nextLine();
                        // Renaming is synchronous; the returned boolean alone decides which
                        // message is printed.
                        boolean changed = group.changeName(newName);
                        if (changed) {
                            logger("Group name changed to " + newName + " successfully.");
                        } else {
                            logger("Failed to change group name.");
                        }
                    } else {
                        logger("Group with ID " + groupIdStr + " does not exist.");
                    }

                } else if ("getGroup".equalsIgnoreCase(input)) {
                    logger("Enter a group id (i.e. 1-254):");
                    String groupIdStr = scanner.nextLine();

                    int groupId = 0;
                    try {
                        groupId = Integer.parseInt(groupIdStr);
                        if (groupId < 1 || groupId > 0xFE){
                            logger("Invalid group ID: " + groupId);
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }
                    // printGroupInfo prints the name, id and member ids of the found group on one
                    // line.
                    Optional<Group> groupOpt = gw.getGroup(groupId);
                    if (groupOpt.isPresent()) {
                        Group group = groupOpt.get();
                        printGroupInfo(group);
                    } else {
                        logger("Group with ID " + groupIdStr + " does not exist.");
                    }
                } else if ("getAllGroups".equalsIgnoreCase(input)) {
                    CompletableFuture<Collection<Group>> groupsFuture = gw.getAllGroups();
                    // The callback prints either a stack trace or the groups. The later get blocks
                    // the loop for up to five minutes, and if the future fails it rethrows the
                    // failure wrapped, so the outer catch prints it as well.
                    groupsFuture.whenComplete((Collection<Group> groups, Throwable error) -> {
                        if (error != null) {
                            error.printStackTrace();
                            return;
                        }

                        if (groups.isEmpty()) {
                            logger("There is no group.");
                        } else {
                            printAllGroups(groups);
                        }
                    });

                    // wait for up to 5 minutes
                    groupsFuture.get(5, TimeUnit.MINUTES);
                } else if ("getDeviceIDs".equalsIgnoreCase(input)) {
                    logger("Enter a group id (i.e. 1-254):");
                    String groupIdStr = scanner.nextLine();

                    int groupId = 0;
                    try {
                        groupId = Integer.parseInt(groupIdStr);
                        if (groupId < 1 || groupId > 0xFE){
                            logger("Invalid group ID: " + groupId);
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }
                    Optional<Group> groupOpt = gw.getGroup(groupId);
                    if (groupOpt.isPresent()) {
                        Group group = groupOpt.get();
                        Collection<String> deviceIDs = group.getDeviceIDs();
                        // Uses the same separator rule as printGroupInfo. An empty group gets its
                        // own message instead of an empty line.
                        int size = deviceIDs.size();
                        if (size == 0) {
                            logger("There is no device in this group.");
                        } else {
                            StringBuilder sb = new StringBuilder();
                            int index = 0;
                            for (String deviceId : deviceIDs) {
                                sb.append(deviceId);
                                if (index++ != size-1) {
                                    sb.append(", ");
                                }
                            }
                            logger(sb.toString());
                        }
                    } else {
                        logger("Group does not exist.");
                    }
                } else if ("getGroupName".equalsIgnoreCase(input)) {
                    logger("Enter a group id (i.e. 1-254):");
                    String groupIdStr = scanner.nextLine();

                    int groupId = 0;
                    try {
                        groupId = Integer.parseInt(groupIdStr);
                        if (groupId < 1 || groupId > 0xFE){
                            logger("Invalid group ID: " + groupId);
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }
                    Optional<Group> groupOpt = gw.getGroup(groupId);
                    if (groupOpt.isPresent()) {
                        Group group = groupOpt.get();
                        // Only the name is printed, with no label.
                        String groupName = group.getGroupName();
                        logger(groupName);
                    } else {
                        logger("Group does not exist.");
                    }
                } else if ("assignDevice".equalsIgnoreCase(input)
                        || "assignDeviceIfIdentifying".equalsIgnoreCase(input)) {
                    logger("Enter a device id:");
                    String deviceStr = scanner.nextLine();

                    Device d = gw.getDevice(deviceStr);
                    if (d == null) {
                        logger("no device found");
                        continue;
                    }

                    logger("Enter a group id (i.e. 1-254):");
                    String groupIdStr = scanner.nextLine();

                    int groupId = 0;
                    try {
                        groupId = Integer.parseInt(groupIdStr);
                        if (groupId < 1 || groupId > 0xFE){
                            logger("Invalid group ID: " + groupId);
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }
                    Optional<Group> groupOpt = gw.getGroup(groupId);
                    if (groupOpt.isPresent()) {
                        Group group = groupOpt.get();
                        CompletableFuture<Boolean> assignFuture;
                        // The typed command name, still held in input, decides which assign call
                        // is made. Both calls return a future of Boolean that is handled the same
                        // way.
                        if ("assignDevice".equalsIgnoreCase(input)) {
                            assignFuture = group.assignDevice(d);
                        } else {
                            assignFuture = group.assignDeviceIfIdentifying(d);
                        }

                        // A failure prints a stack trace and returns. The blocking get afterwards
                        // then rethrows it to the outer catch.
                        assignFuture.whenComplete((assigned, error) -> {
                            if (error != null) {
                                error.printStackTrace();
                                return;
                            }

                            if (assigned) {
                                logger("Device assigned successfully.");
                            } else {
                                logger("Failed to assign device.");
                            }
                        });

                        // wait for 1 minute
                        assignFuture.get(1, TimeUnit.MINUTES);
                    } else {
                        logger("Group does not exist.");
                    }

                } else if ("removeDevice".equalsIgnoreCase(input)) {
                    logger("Enter a device id:");
                    String deviceStr = scanner.nextLine();

                    Device d = gw.getDevice(deviceStr);
                    if (d == null) {
                        logger("no device found");
                        continue;
                    }

                    logger("Enter a group id (i.e. 1-254):");
                    String groupIdStr = scanner.nextLine();

                    int groupId = 0;
                    try {
                        groupId = Integer.parseInt(groupIdStr);
                        if (groupId < 1 || groupId > 0xFE){
                            logger("Invalid group ID: " + groupId);
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }
                    Optional<Group> groupOpt = gw.getGroup(groupId);
                    if (groupOpt.isPresent()) {
                        Group group = groupOpt.get();
                        // Removal goes through the group, unlike removeFromGroup, which asks the
                        // device directly.
                        CompletableFuture<Boolean> removeFuture = group.removeDevice(d);

                        removeFuture.whenComplete((removed, error) -> {
                            if (error != null) {
                                error.printStackTrace();
                                return;
                            }

                            if (removed) {
                                logger("Device removed successfully.");
                            } else {
                                logger("Failed to remove device, device not found in the group.");
                            }
                        });

                        // wait for 1 minute
                        removeFuture.get(1, TimeUnit.MINUTES);
                    } else {
                        logger("Group does not exist.");
                    }
                } else if ("getGroupProperty".equalsIgnoreCase(input)) {
                    logger("Enter a group id (i.e. 1-254):");
                    String groupIdStr = scanner.nextLine();

                    int groupId = 0;
                    try {
                        groupId = Integer.parseInt(groupIdStr);
                        if (groupId < 1 || groupId > 0xFE){
                            logger("Invalid group ID: " + groupId);
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }

                    logger("Enter a property name: ");
                    String propertyName = scanner.nextLine();

                    // The property name is read before the group lookup, so an unknown group still
                    // uses up both prompts.
                    Optional<Group> groupOpt = gw.getGroup(groupId);
                    if (groupOpt.isPresent()) {
                        Group group = groupOpt.get();
                        try {
                            // The map is keyed by device id and holds one entry per group member
                            // that has the property. Any failure prints an error message.
                            Map<String, Property> propertyMap = group.getProperty(propertyName).get(2, TimeUnit.MINUTES);
                            // An empty map means no member returned the property, and a message is
                            // printed instead of an empty listing.
                            if (propertyMap.isEmpty()) {
                                logger("There is no device in group " + groupIdStr + " has property " + propertyName);
                            } else {
                                for (Map.Entry<String, Property> entry : propertyMap.entrySet()) {
                                    logger("DeviceID: " + entry.getKey() + ", Property: " + propertyName
                                            + ", Value: " + entry.getValue().getValue());
                                }
                            }
                        } catch (Exception e) {
                            // get wraps failures, so the cause is checked for a RequestException
                            // in order to print its error code. A timeout prints through toString.
                            if (e.getCause() instanceof RequestException) {
                                RequestException re = (RequestException) e.getCause();
                                logger("getGroupProperty error: " + re.getMessage() + ", errorCode: " + re.getErrorCode());
                            } else {
                                logger(e.toString());
                            }
                        }
                    } else {
                        logger("Group does not exist.");
                    }
                } else if ("updateGroupProperty".equalsIgnoreCase(input)) {
                    logger("Enter a group id (i.e. 1-254):");
                    String groupIdStr = scanner.nextLine();
                    int groupId = 0;
                    try {
                        groupId = Integer.parseInt(groupIdStr);
                        if (groupId < 1 || groupId > 0xFE){
                            logger("Invalid group ID: " + groupId);
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }

                    logger("Enter a property name: ");
                    String propertyName = scanner.nextLine();
                    logger("Enter a value: ");
                    String writeValue = scanner.nextLine();

                    // The group write blocks for up to two minutes, whereas the single-device
                    // updateProperty returns at once and prints asynchronously.
                    Optional<Group> groupOpt = gw.getGroup(groupId);
                    if (groupOpt.isPresent()) {
                        Group group = groupOpt.get();
                        try {
                            Property property = new Property(propertyName, "na", writeValue);
                            // The same write goes to every device in the group. The result maps
                            // each device id to the value that device returned, and the map is
                            // empty when no member has the property.
                            Map<String, Property> propertyMap = group.updateProperty(property).get(2, TimeUnit.MINUTES);
                            if (propertyMap.isEmpty()) {
                                logger("There is no device in group " + groupIdStr + " has property " + propertyName);
                            } else {
                                for (Map.Entry<String, Property> entry : propertyMap.entrySet()) {
                                    logger("DeviceID: " + entry.getKey() + ", Property: " + propertyName
                                            + ", Value: " + entry.getValue().getValue());
                                }
                            }
                        } catch (Exception e) {
                            if (e.getCause() instanceof RequestException) {
                                RequestException re = (RequestException) e.getCause();
                                logger("updateGroupProperty error: " + re.getMessage() + ", errorCode: " + re.getErrorCode());
                            } else {
                                logger(e.toString());
                            }
                        }
                    } else {
                        logger("Group does not exist.");
                    }
                } else if ("sendgroupprotocolmessage".equals(input)) {
                    logger("Enter a group id (i.e. 1-254):");
                    String groupIdStr = scanner.nextLine();

                    int groupId = 0;
                    try {
                        groupId = Integer.parseInt(groupIdStr);
                        if (groupId < 1 || groupId > 0xFE){
                            logger("Invalid group ID: " + groupId);
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        logger("invalid number");
                        continue;
                    }

                    logger("Enter ClusterID In Hex: ");
                    String clusterIDStr = scanner.nextLine();
                    // Hex is parsed with radix 16 after every "0x" is removed, so "0x0006" becomes
                    // 6. A malformed value throws NumberFormatException, which is not caught here
                    // and ends up in the outer catch.
                    int clusterID = Integer.parseInt(clusterIDStr.replace("0x", ""), 16);
                    logger("Enter commandID In Hex: ");
                    String commandIDStr = scanner.nextLine();
                    // The command id goes through the same prefix removal and radix-16 parse;
                    // "0x0A", for example, gives 10.
                    int commandID = Integer.parseInt(commandIDStr.replace("0x", ""), 16);
                    logger("Enter Payload In Hex:");
                    String payloadString = scanner.nextLine();
                    // The payload accepts 0x prefixes and spaces, both stripped before conversion;
                    // "0x01 0x02" becomes "0102".
                    byte[] payload = SerialUtil.hexStringToLSBByteArray(payloadString.replace("0x", "").replace(" ", ""));
                    logger("Is Client To Server (true, false):");
                    String isClientToServerString = scanner.nextLine();
                    // Any answer other than "true" (ignoring case) counts as false. There is no
                    // re-prompt, unlike the strict true/false checks in the other commands.
                    boolean isClientToServer = isClientToServerString.equalsIgnoreCase(Boolean.TRUE.toString());
                    logger("Is General Command (true, false): ");
                    String isGeneralCommandStr = scanner.nextLine();
                    boolean isGeneral = isGeneralCommandStr.equalsIgnoreCase(Boolean.TRUE.toString());
                    logger("Requires Response (true, false): ");
                    String requiresResponseString = scanner.nextLine();
                    boolean requiresResponse = requiresResponseString.equalsIgnoreCase(Boolean.TRUE.toString());
                    // The parsed ids, payload and three flags are packed into one request object
                    // for the group.
                    ZigBeeGroupProtocolMessageRequest request = new ZigBeeGroupProtocolMessageRequest(clusterID, commandID, payload, isClientToServer, isGeneral, requiresResponse);
                    Optional<Group> groupOpt = gw.getGroup(groupId);
                    if (groupOpt.isPresent()) {
                        Group group = groupOpt.get();
                        // Blocks for up to one minute, and the result's toString is printed as is.
                        CompletableFuture<Object> result = group.sendProtocolMessage(request);
                        Object results = result.get(1, TimeUnit.MINUTES);
                        logger(results.toString());
                    }else{
                        logger("Group does not exist.");
                    }
                } else {
                    // sendgroupprotocolmessage typed in any other case also lands here.
                    logger("Unknown command; try h for a list of commands");
                }

            } catch (Exception ex) {
                // Catch-all for the command that was running. The exception's class and message
                // print, and the loop prompts again.
                logger(ex.toString());
            }
        }
    }

    /**
     * Prints every device event. On DEVICE_ADDED it also attaches a handler that prints each
     * property update for that device; removePropertyListeners removes these handlers again.
     */
    @Override
    public void onDeviceEvent(DeviceEvent event) {
        // The event carries the device itself, and its id, type and category are read from it for
        // the printed line.
        Device d = event.getDevice();
        DeviceEventStatus eventStatus = event.getStatus();
        printDeviceEvent(event.getStatus(), d.getID(), d.getDeviceType().getType(), d.getDeviceType().getCategory());
        // if device added, add a property update listener for the device
        switch(eventStatus) {
            case DEVICE_ADDED:
                // set property update handler, these get automatically notified if properties are configured for reporting
                d.addPropertyUpdateHandler((device, property) -> {
                    logger("Property update triggered for device: " + device.getID());
                    logger(property.toString());
                });
                break;
            // Any other status is only printed.
            default:
                // do nothing by default
                break;
        }
    }

    /**
     * Prints the group event together with the group's current id and name.
     */
    @Override
    public void onGroupEvent(GroupEvent event) {
        Group g = event.getGroup();
        GroupEventStatus eventStatus = event.getStatus();
        // The id and name are read from the group at the time the event is handled.
        printGroupEvent(eventStatus, g.getGroupID(), g.getGroupName());
    }
}
