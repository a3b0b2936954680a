/*
 * Runs an interactive console that connects a GatewayClient to a serial-port ZigBee UART and then
 * runs typed commands against it until 'q' is entered. The port comes from the single command-line
 * argument or, failing that, from a prompt loop that repeats until a client is built or the user
 * quits. The shared static client is then used by every command branch in one read-eval loop over
 * the same Scanner. Network commands print their results asynchronously through future callbacks,
 * while most device queries block for up to 30 seconds on their futures. Output goes through a
 * stdout helper, independent of the root logger level that the console toggles.
 */
package com.telnoren.gatewayapi.sample.iaszone;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.telnoren.gatewayapi.ConnectionInfo;
import com.telnoren.gatewayapi.GatewayClient;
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

public class IasZoneApp {

	/**
	 * Assigned once in main before the command loop starts; every command branch afterwards
	 * assumes it is non-null.
	 */
	static GatewayClient gw = null;

	public static void main(String[] args) {
		// One Scanner serves both the port prompt and every later command and sub-prompt, so each
		// prompt consumes exactly one line in order.
		Scanner scanner = new Scanner(System.in, "UTF-8");
		// Any argument count other than exactly one, including zero or two or more, falls through
		// to the interactive port prompt.
		if (args.length != 1) {
			while (true) {
				logger("Enter a serial port (i.e. /dev/ttyUSB0), or 'q' to exit:");
				String input = scanner.nextLine();
				if ("q".equalsIgnoreCase(input)) {
					logger("Quitting...");
					scanner.close();
					return;
				}
				try {
					gw = new GatewayClient(new ConnectionInfo(ConnectionInfo.ConnectionType.ZIGBEE_UART, input),
							new IasDeviceEventHandler());
					// Leaves the prompt loop only after a client was constructed without a
					// GatewayConnectionException; a failure just re-prompts.
					break;
				} catch (GatewayConnectionException e) {
					logger("Could not connect or create GatewayClient, try again");
				}
			}
		} else {
			String devicePort = args[0];
			try {
				gw = new GatewayClient(new ConnectionInfo(ConnectionInfo.ConnectionType.ZIGBEE_UART, devicePort),
						new IasDeviceEventHandler());
			} catch (GatewayConnectionException e) {
				// With a port given on the command line there is no retry: a connection failure
				// ends the program.
				logger("Could not connect or create GatewayClient with port: " + devicePort);
				scanner.close();
				return;
			}
		}

		// Help text printed by printCommands; it only lists commands and does not drive dispatch,
		// which is done by the string comparisons in the loop below.
		String[] commands = {
				"==== General Commands ====", 
				" h - help", 
				" toggleLog - turn logging on/off",
				" v - get version",
				" n - network information",
				" f - form network",
				" p - permit join (30 sec)",
				" c - close network permit join window",
				" l - leave network",
				" q - quit",
				" d - list devices and their device ids",
				"==== Device Commands ====",
				" getDevicesOfType - get a list of devices of a certain type",
				" getDeviceType - get the device type of a device",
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
				" kickDevice - kick a remote device off the network",
				" removePropertyListeners - remove property update listeners for the selected device",
		        "==== Light Device Commands ====",
				" on",
				" off",
				" moveToLevel - change the dimmable light level",
		        " readLevel - read the dimmable light level",
		        "========================"
		};

		printCommands(commands);
		
		Logger rootLogger = (Logger) LoggerFactory.getLogger("ROOT");
		// Remembered so toggleLog can restore it later, since logging is switched off before the
		// first prompt.
		Level originalLogLevel = rootLogger.getLevel();
		Level currentLogLevel = originalLogLevel;
		
		//default logging to off
		rootLogger.setLevel(Level.OFF);
		// Tracked locally so the toggle can compare against it without reading the logger back.
		currentLogLevel = Level.OFF;
		
		while (true) {

			logger("Enter a command: ");

			// Commands are matched case-insensitively against this whole line, so surrounding
			// spaces make a command unknown.
			String input = scanner.nextLine();

			if ("h".equalsIgnoreCase(input)) {
				printCommands(commands);
			} else if ("toggleLog".equalsIgnoreCase(input)) {
				// Example: starting from OFF, the first toggle restores the level captured at
				// startup, and the second sets OFF again.
				if (currentLogLevel != Level.OFF) {					
					rootLogger.setLevel(Level.OFF);
					currentLogLevel = Level.OFF;
				} else {					
					rootLogger.setLevel(originalLogLevel);
					currentLogLevel = originalLogLevel;
				}
			} else if ("v".equalsIgnoreCase(input)) {
				logger("API Version = " + GatewayClient.getApiVersion());
			} else if ("q".equalsIgnoreCase(input)) {
				// Shutdown happens before the Scanner is closed and the loop exits; a false return
				// is only reported, and the program still ends.
				boolean shutdown = gw.shutdown();
				if (!shutdown) {
					logger("Error shutting down gateway client, check logs");
				}
				scanner.close();
				logger("Exited SampleApp");
				break;
			} else if ("n".equalsIgnoreCase(input)) {
				// Issues one request per connection without waiting; each result is printed by the
				// callback when its future completes, which may be after the next prompt.
				for (ConnectionInfo c : gw.getConnectionInfo()) {
					gw.getNetworkInfo(c).thenAccept(networkInformation -> logger("Information for connection " + c.getValue() + " is " + networkInformation));
				}
			} else if ("f".equalsIgnoreCase(input)) {
				for (ConnectionInfo c : gw.getConnectionInfo()) {
					gw.createNetwork(c).thenAccept(networkInformation -> logger("Information for connection " + c.getValue() + " is " + networkInformation));
				}
			} else if ("p".equalsIgnoreCase(input)) {
				for (ConnectionInfo c : gw.getConnectionInfo()) {
					// Opens the join window for 30 seconds on each connection; the call returns at
					// once and the outcome is printed asynchronously.
					gw.scanForDevices(c, 30).thenAccept(networkInformation -> logger("Information for connection " + c.getValue() + " is " + networkInformation));
				}
			} else if ("c".equalsIgnoreCase(input)) {
				for (ConnectionInfo c : gw.getConnectionInfo()) {
					gw.scanForDevices(c, 0).thenAccept(networkInformation -> logger("Information for connection " + c.getValue() + " is " + networkInformation)); //permit join for 0 seconds to block new connections
				}
			} else if ("l".equalsIgnoreCase(input)) {
				for (ConnectionInfo c : gw.getConnectionInfo()) {
					gw.dissolveNetwork(c).thenAccept(networkInformation -> logger("Information for connection " + c.getValue() + " is " + networkInformation));
				}
			} else if ("d".equalsIgnoreCase(input)) {
				Collection<Device> devices = gw.getDevices();
				if (devices.size() == 0) {
					logger("No devices found on the network");
				} else {
					// Numbering starts at 1 and only labels the output, e.g. "1) Device Id: X,
					// Type: light, Category: ..." for the first device.
					int i = 1;
					for (Device d : devices) {
						StringBuilder sb = new StringBuilder();
						sb.append(i++).append(") ").append("Device Id: ").append(d.getID()).append(", ").append("Type: ")
								.append(d.getDeviceType().getType()).append(", ").append("Category: ")
								.append(d.getDeviceType().getCategory());
						logger(sb.toString());
					}
				}
			} else if ("getDevicesOfType".equalsIgnoreCase(input)) {
				logger("Enter a device type (i.e. light, thermostat, occupancy sensor, combined interface, etc): ");

				String typeStr = scanner.nextLine();

				// The type text is matched case-insensitively against each device's type string;
				// when nothing matches, no lines are printed at all.
				Collection<Device> devices = gw
						.getDevices(d -> d.getDeviceType().getType().equalsIgnoreCase(typeStr));

				int i = 1;
				for (Device d : devices) {
					StringBuilder sb = new StringBuilder();
					sb.append(i++).append(") ").append("Device Id: ").append(d.getID()).append(", ").append("Type: ")
							.append(d.getDeviceType().getType()).append(", ").append("Category: ")
							.append(d.getDeviceType().getCategory());
					logger(sb.toString());
				}
			} else if ("getDeviceType".equalsIgnoreCase(input)) {
				logger("Enter a device id: ");
				String idStr = scanner.nextLine();

				// A null return is treated as an unknown id here and in the other single-device
				// commands.
				Device d = gw.getDevice(idStr);

				if (d == null) {
					logger("Device not found");
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append("Device Id: ").append(d.getID()).append(", ").append("Type: ")
							.append(d.getDeviceType().getType()).append(", ").append("Category: ")
							.append(d.getDeviceType().getCategory());
					logger(sb.toString());
				}
			} else if ("getCachedProperties".equalsIgnoreCase(input)) {
				logger("Enter a device id: ");
				String idStr = scanner.nextLine();

				Device d = gw.getDevice(idStr);

				if (d == null) {
					logger("Device not found");
				} else {

					// Reads only what is already cached, with no network request, so an empty
					// collection is reported rather than fetched.
					Collection<Property> properties = d.getCachedProperties();

					if (properties.isEmpty()) {
						logger("No properties found");
					} else {
						for (Property p : properties) {
							logger("name: " + p.getName() + ", value: " + p.getValue() + ", type: " + p.getType());
						}
					}
				}
			} else if ("getProperties".equalsIgnoreCase(input)) {
				logger("Enter a device id: ");
				String idStr = scanner.nextLine();

				Device d = gw.getDevice(idStr);

				if (d == null) {
					logger("Device not found");
				} else {

					CompletableFuture<Collection<Property>> result = d.getProperties();

					logger("Retrieving properties...");

					try {
						// Blocks the console for up to 30 seconds; a timeout, interruption or
						// failed future is logged with a stack trace and the loop continues.
						Collection<Property> properties = result.get(30, TimeUnit.SECONDS);
						for (Property p : properties) {
							logger("name: " + p.getName() + ", value: " + p.getValue() + ", type: " + p.getType());
						}
					} catch (InterruptedException | ExecutionException | TimeoutException e) {
						logger("Error, failed to retrieve updated properties");
						e.printStackTrace();
					}

				}
			} else if ("getCachedProtocolProperties".equalsIgnoreCase(input)) {
				logger("Enter a device id: ");
				String idStr = scanner.nextLine();

				Device d = gw.getDevice(idStr);

				if (d == null) {
					logger("Device not found");
				} else {

					// Same as the cached branch above, but in the protocol-level property format.
					Collection<Property> properties = d.getCachedProtocolProperties();

					if (properties.isEmpty()) {
						logger("No properties found");
					} else {
						for (Property p : properties) {
							logger("name: " + p.getName() + ", value: " + p.getValue() + ", type: " + p.getType());
						}
					}
				}
			} else if ("getProtocolProperties".equalsIgnoreCase(input)) {
				logger("Enter a device id: ");
				String idStr = scanner.nextLine();

				Device d = gw.getDevice(idStr);

				if (d == null) {
					logger("Device not found");
				} else {

					CompletableFuture<Collection<Property>> result = d.getProtocolProperties();

					logger("Retrieving protocol properties...");

					try {
						Collection<Property> properties = result.get(30, TimeUnit.SECONDS);
						for (Property p : properties) {
							logger("name: " + p.getName() + ", value: " + p.getValue() + ", type: " + p.getType());
						}
					} catch (InterruptedException | ExecutionException | TimeoutException e) {
						// Unlike the getProperties branch, this message includes the exception's
						// text as well as the stack trace.
						logger("Error, failed to retrieve updated properties: " + e.getMessage());
						e.printStackTrace();
					}
				}
			} else if ("getProperty".equalsIgnoreCase(input)) {
				logger("Enter a device id: ");
				String idStr = scanner.nextLine();

				logger("Enter a property name: ");
				// Both lines are read before the device lookup, so an unknown id is only reported
				// after the property name was entered.
				String propertyName = scanner.nextLine();

				Device device = gw.getDevice(idStr);

				if (device == null) {
					logger("device not found");
				} else {

					CompletableFuture<Property> p = device.getProperty(propertyName);

					try {
						logger("Retrieving property '" + propertyName + "'");
						// Waits up to 30 seconds; only the exception message is logged on failure,
						// without a stack trace.
						Property fProp = p.get(30, TimeUnit.SECONDS);
						logger("name: " + fProp.getName() + ", value: " + fProp.getValue());
					} catch (InterruptedException | ExecutionException | TimeoutException e) {
						logger("Error, failed to retrieve updated property: " + e.getMessage());
					}
				}
			} else if ("getCachedProperty".equalsIgnoreCase(input)) {
				logger("Enter a device id: ");
				String idStr = scanner.nextLine();

				logger("Enter a property name: ");
				String propertyName = scanner.nextLine();

				Device device = gw.getDevice(idStr);

				if (device == null) {
					logger("device not found");
				} else {

					// An empty Optional is reported as "not found"; no network request is made
					// here.
					Optional<Property> pOpt = device.getCachedProperty(propertyName);
					if (!pOpt.isPresent()) {
						logger("Property '" + propertyName + "' not found");
					} else {
						Property fProp = pOpt.get();
						logger("name: " + fProp.getName() + ", value: " + fProp.getValue());
					}
				}

			} else if ("enableReporting".equalsIgnoreCase(input)) {
				logger("Enter a device id:");

				String idStr = scanner.nextLine();
				Device device = gw.getDevice(idStr);
				
				if (device == null) {
					logger("device not found");
				} else {
					
					try {
						CompletableFuture<String> f = device.enableDefaultReporting();
						String result = f.get(30, TimeUnit.SECONDS);
						logger("Status for command: " + result);
					} catch (IllegalStateException | InterruptedException | ExecutionException | TimeoutException e) {
						logger(e.getMessage());
					}
				}
			} else if ("bind".equalsIgnoreCase(input)) {
				// Any exception thrown while reading ids or issuing the call is caught below and
				// only its message logged; failures of the returned future are reported by the
				// whenComplete callback instead.
				try {
					logger("Enter a source id:");
					String source = scanner.nextLine();
					Device sourceDevice = gw.getDevice(source);

					logger("Enter a destination id:");
					String destination = scanner.nextLine();
					Device destinationDevice = gw.getDevice(destination);

					logger("Enter a Property name to bind:");
					String property = scanner.nextLine();

					// Binding is requested on the source device using the destination's id and the
					// entered property name; the console does not wait for the result.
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

			} else if ("unbind".equalsIgnoreCase(input)) {
				try {
					logger("Enter a source id:");
					String source = scanner.nextLine();
					Device sourceDevice = gw.getDevice(source);

					logger("Enter a destination id:");
					String destination = scanner.nextLine();
					Device destinationDevice = gw.getDevice(destination);

					logger("Enter a Property name to unbind:");
					String property = scanner.nextLine();

					// Mirrors bind: same prompts and order, with unbindDevice and the same
					// asynchronous reporting.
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
				} else {

					// The return value is not used, so this command prints nothing on success.
					d.leaveNetwork();
				}
			} else if ("removePropertyListeners".equalsIgnoreCase(input)) {

				logger("Enter a device id: ");
				String idStr = scanner.nextLine();

				Device d = gw.getDevice(idStr);

				if (d == null) {
					logger("Device not found");
				} else {

					// Affects only the selected device; nothing is printed afterwards.
					d.removeAllPropertyUpdateHandlers();
				}
			} else if ("updateProperty".equalsIgnoreCase(input)) {
				logger("Enter a device id: ");
				String idStr = scanner.nextLine();

				Device d = gw.getDevice(idStr);

				if (d == null) {
					logger("Device not found");
				} else {

					logger("Enter a property name: ");
					String propertyId = scanner.nextLine();

					logger("Enter a value: ");
					String writeValue = scanner.nextLine();

					// The entered name and value are wrapped in a new Property; the middle
					// argument is the fixed string "na".
					Property property = new Property(propertyId, "na", writeValue);

					// Completes asynchronously; a non-null result prints its value, a failure
					// prints the message plus a hint about the request format.
					d.updateProperty(property).getFuture().whenComplete((result, throwable) -> {
						if (throwable != null) {
							logger("error: " + throwable.getMessage());
							logger("suggestion: ensure you are forming the correct JSON request, with property key:value pairs");
						} else {
							if (result != null) {
								logger("result: " + result.getValue());
							}
						}
					});
				}
			} else if ("on".equalsIgnoreCase(input) || "off".equalsIgnoreCase(input)) {

				logger("Enter a device id: ");
				String idStr = scanner.nextLine();

				Device d = gw.getDevice(idStr);

				if (d == null) {
					logger("device not found");
				} else if (!(d instanceof LightDevice)) {
					logger("device is not a light");
				} else {

					LightDevice light = (LightDevice) d;

					CompletableFuture<Property> f = null;

					// The same branch handles both commands, so the input is checked again to pick
					// the call.
					if ("on".equalsIgnoreCase(input)) {
						f = light.on().getFuture();
					} else if ("off".equalsIgnoreCase(input)) {
						f = light.off().getFuture();
					}

					if (f != null) {
						// Only failures are reported; a successful switch prints nothing.
						f.whenComplete((result, throwable) -> {
							if (throwable != null) {
								logger("error: " + throwable.getMessage());
							}
						});
					}

				}

			} else if ("moveToLevel".equalsIgnoreCase(input)) {
				logger("Enter a device id: ");
				String idStr = scanner.nextLine();

				Device d = gw.getDevice(idStr);

				if (d == null) {
					logger("device not found");
				} else if (!(d instanceof LightDevice)) {
					logger("device is not a light");
				} else {
					logger("Enter a level (as percent, 0-100): ");
					String levelPercentageStr = scanner.nextLine();

					int levelPercentage = 0;
					try {
						levelPercentage = Integer.parseInt(levelPercentageStr);
					} catch (NumberFormatException e) {
						logger("invalid number");
						// Skips the rest of this command and returns to the "Enter a command"
						// prompt without touching the light.
						continue;
					}

					LightDevice light = (LightDevice) d;

					// The parsed number is passed as-is and the returned value is not used.
					light.moveToLevel(levelPercentage);
				}
			} else if ("readLevel".equalsIgnoreCase(input)) {
				logger("Enter a device id: ");
				String idStr = scanner.nextLine();

				Device d = gw.getDevice(idStr);

				if (d == null) {
					logger("device not found");
				} else if (!(d instanceof LightDevice)) {
					logger("device is not a light");
				} else {
					LightDevice light = (LightDevice) d;

					try {
						// Waits 5 seconds, shorter than the other commands. Failures and timeouts
						// are logged with their message.
						String level = light.readLevel().get(5, TimeUnit.SECONDS).getValue();
						logger("Light Level for " + light.getID() + ": " + level);
					} catch (InterruptedException | ExecutionException | TimeoutException e) {
						logger("Error, failed to read light level: " + e.getMessage());
					}
				}
			} else if ("sendZigBeeMessage".equalsIgnoreCase(input)) {
				logger("Enter Device ID:");
				String idStr = scanner.nextLine();
				Device d = gw.getDevice(idStr);

				if (d == null) {
					logger("device not found");
				} else {

					logger("enter json message:");

					String json = scanner.nextLine();

					try {
						// InvalidInputException is caught separately so malformed JSON is reported
						// with the input echoed before the stack trace.
						CompletableFuture<String> future = d.sendProtocolMessage(json);
						String result = future.get(30, TimeUnit.SECONDS);
						// Written to standard error rather than through logger, so it is separate
						// from the other console output.
						System.err.println("Result: " + result);
					} catch (InvalidInputException e) {
						logger("Invalid JSON: " + json);
						e.printStackTrace();
					} catch (InterruptedException | ExecutionException | TimeoutException e) {
						e.printStackTrace();
					}
				}
			} else {
				logger("Unknown command; try h for a list of commands");
			}
		}
	}

	/**
	 * Prints straight to standard output, so console messages still appear while toggleLog has the
	 * root logger set to OFF.
	 */
	private static final void logger(String msg) {
		System.out.println(msg);
	}

	/**
	 * Prints the header and then each entry in array order, one line per entry.
	 */
	private static final void printCommands(String[] commands) {
		logger("Available Commands: ");
        for(String s : commands) {
            logger(s);
        }
    }
}
