package com.telnoren.gatewayapi.sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.stub.ModuleStandIn;
import com.telnoren.stub.RemoteDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * SimpleCli's light, thermostat and raw ZigBee commands, typed as a person types them, against the
 * module stand-in with a light, a thermostat and an IAS zone on its network.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SimpleCliDevicesTest {

    /**
     * The CLI thread writes here while type() and until() read it through toString(), so every
     * wait works from a fresh snapshot of everything printed so far.
     */
    private static final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    /**
     * The real streams are kept so that stop() can put them back once the CLI has exited.
     */
    private static final PrintStream stdout = System.out;
    private static final InputStream stdin = System.in;
    private static ModuleStandIn standIn;
    /**
     * Writes into the pipe that is the CLI's System.in, with autoflush so that each println
     * reaches the CLI at once.
     */
    private static PrintStream keys;
    private static Thread cli;
    private static RemoteDevice light, thermostat;

    @BeforeAll
    static void start() throws Exception {
        // The IAS zone is only used as the first sign that joining has reported devices.
        standIn = ModuleStandIn.start("light,thermostat,iaszone");
        light = standIn.devices().devices.get(0);
        thermostat = standIn.devices().devices.get(1);
        PipedOutputStream pipe = new PipedOutputStream();
        // Both streams are swapped before the CLI thread starts, so that SimpleCli picks up the
        // pipe and the buffer.
        System.setIn(new PipedInputStream(pipe, 4096));
        System.setOut(new PrintStream(screen, true));
        keys = new PrintStream(pipe, true);
        cli = new Thread(() -> SimpleCli.main(new String[] {standIn.port().toString()}));
        cli.start();
        // "f" must show status=NETWORK_UP before "p" is typed, and "p" must then report the IAS
        // zone. until() also searches earlier output, so the other two device types count wherever
        // they appear.
        type("status=NETWORK_UP", "f");
        type("Device Type: IAS Zone", "p");
        until(() -> screen.toString().contains("Device Type: Thermostat") && screen.toString().contains("Device Type: Dimmable Light"));
    }

    @AfterAll
    static void stop() throws Exception {
        type("Exited SampleApp", "q");
        cli.join(5000);
        System.setOut(stdout);
        System.setIn(stdin);
        standIn.close();
    }

    private static String id(RemoteDevice d) {
        // Device id as the CLI expects it: the EUI-64 text followed by "_1".
        return new IEEEAddress(d.eui64) + "_1";
    }

    /** Types the lines and returns what the screen shows after them once it shows the text. */
    private static String type(String expected, String... lines) throws InterruptedException {
        // Only output printed after this mark counts, so text left by an earlier command cannot
        // satisfy the wait.
        int mark = screen.size();
        for (String line : lines) {
            keys.println(line);
        }
        // Up to 100 polls of 100 ms, about 10 s.
        for (int i = 0; i < 100; i++) {
            String shown = screen.toString().substring(mark);
            if (shown.contains(expected)) {
                return shown;
            }
            Thread.sleep(100);
        }
        // fail() throws; the return exists only to satisfy the String return type. The message
        // lists the typed lines and everything printed since the mark.
        return fail("No '" + expected + "' after " + String.join(", ", lines) + ":\n" + screen.toString().substring(mark));
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 50 polls of 100 ms, about 5 s. On failure the message shows the last 3000
        // characters of output, or all of it if the output is shorter.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean(), () -> screen.toString().substring(Math.max(0, screen.size() - 3000)));
    }

    @Test
    void lightCommandsDriveTheLight() throws Exception {
        type("Enter a command", "off", id(light));
        until(() -> light.get(0x0006, 0) == 0);
        // The read attributes response is no On command: OnOff stays false.
        type("zigbeeCommandResponse", "readAttribute", id(light), "0x0006", "0x0000");
        assertTrue(type("Property [", "getCachedProperty", id(light), "OnOff").contains("name=OnOff, value=false"));
        type("Enter a command", "on", id(light));
        until(() -> light.get(0x0006, 0) == 1);
        type("device is not a light", "on", id(thermostat));
        type("Enter a command", "moveToLevel", id(light), "50");
        // The CLI maps its argument onto the device's level: 50 arrives as 127 here, and 20
        // arrives as 50 below.
        until(() -> light.get(0x0008, 0) == 127);
        type("Enter a command", "moveToLevelTransition", id(light), "20", "5");
        until(() -> light.get(0x0008, 0) == 50);
        // Reading level 50 back shows 20, the same figure that was typed.
        type("Light Level for " + id(light) + ": 20", "readLevel", id(light));
    }

    @Test
    void thermostatReadsShowTheDevicesValues() throws Exception {
        thermostat.set(0x0201, 0x001C, 4);
        thermostat.set(0x0201, 0x0011, 2550);
        thermostat.set(0x0201, 0x0012, 2000);
        thermostat.set(0x0202, 0x0000, 5);
        type("result: heat", "readSystemMode", id(thermostat));
        type("result: auto", "readFanMode", id(thermostat));
        type("result: heat", "readRunningMode", id(thermostat));
        type("result: 25.5", "readOccupiedCoolingSetpoint", id(thermostat));
        type("result: 20.0", "readOccupiedHeatingSetpoint", id(thermostat));
    }

    @Test
    void thermostatWritesChangeTheDevice() throws Exception {
        type("result: cool", "changeSystemMode", id(thermostat), "cool");
        assertEquals(3, thermostat.get(0x0201, 0x001C));
        type("result: high", "changeFanMode", id(thermostat), "high");
        assertEquals(3, thermostat.get(0x0202, 0x0000));
        // Setpoints go out in hundredths: 24.5 becomes 2450, and "19" becomes 1900.
        type("result: 24.5", "setOccupiedCoolingSetpoint", id(thermostat), "24.5");
        assertEquals(2450, thermostat.get(0x0201, 0x0011));
        type("result: 19.0", "setOccupiedHeatingSetpoint", id(thermostat), "19");
        assertEquals(1900, thermostat.get(0x0201, 0x0012));
        // Adjusting depends on the setpoint written just above: 1900 plus 1.5 degrees gives 2050.
        type("result:", "adjustOccupiedSetpoint", id(thermostat), "heat", "1.5");
        assertEquals(2050, thermostat.get(0x0201, 0x0012));
    }

    @Test
    void rawAttributeAndUnicastCommands() throws Exception {
        thermostat.set(0x0201, 0x0000, 2100);
        // 2100 is 0x0834, so the response payload ends in 34 08, low byte first.
        assertTrue(type("zigbeeCommandResponse", "readAttribute", id(thermostat), "0x0201", "0x0000").contains("\"payload\":\"0x000000293408\""));
        // The value bytes 8c 0a are read low byte first, giving 0x0A8C, which is 2700.
        type("zigbeeCommandResponse", "writeAttribute", id(thermostat), "0x0201", "0x0011", "0x29", "8c 0a");
        assertEquals(2700, thermostat.get(0x0201, 0x0011));
        // Command 0x00 on cluster 0x0006 with an empty payload leaves the light at 0.
        type("default_response", "sendZclUnicast", id(light), "0x00", "0x0006", "", "true", "true");
        assertEquals(0, light.get(0x0006, 0));
        // The regex pulls the hex digits of nodeId out of the printed JSON and adds a 0x prefix,
        // so "nodeId":"1A2B" becomes 0x1A2B.
        String node = type("\"nodeId\"", "getCachedProperty", id(light), "ProtocolProperty").replaceAll("(?s).*\"nodeId\":\"([0-9A-F]+)\".*", "0x$1");
        // The JSON is typed without waiting for a prompt; the only proof that it went out is the
        // light reaching 1 through command 0x01.
        keys.println("sendZigBeeMessage");
        keys.println(id(light));
        keys.println("{\"gatewayApiVersion\":\"1.0.0\",\"protocolName\":\"zigbee\",\"protocolVersion\":3,\"messageType\":\"zcl_unicast\",\"message\":{\"nodeId\":\""
                + node + "\",\"endpointId\":\"0x01\",\"clusterId\":\"0x0006\",\"frameControl\":\"0x01\",\"commandId\":\"0x01\",\"payload\":\"\",\"responseOptions\":\"0x02\"}}");
        until(() -> light.get(0x0006, 0) == 1);
    }

    @Test
    void multicastAndBroadcastEndWithTheModulesResponseTimeout() throws Exception {
        // The light must be in group 5 before the multicast to 0x0005 can reach it. The
        // multicast's 0x00 turns it off, and the broadcast's 0x01 turns it on again.
        type("zcl_response", "addToGroup", id(light), "5");
        // Without replies the module's response timeout ends each command, well before the host's own.
        assertFalse(type("Enter a command", "sendZclMulticast", "0x0005", "0x00", "0x0006", "", "true", "true").contains("error"));
        assertEquals(0, light.get(0x0006, 0));
        assertFalse(type("Enter a command", "sendZclBroadcast", "0xFD", "0x01", "0x0006", "", "true", "true").contains("error"));
        assertEquals(1, light.get(0x0006, 0));
    }

    /** Last: the handler stays on the light. */
    @Test
    @Order(Integer.MAX_VALUE)
    void switchHandlerRebroadcastsTheLightsMessagesToTheGroup() throws Exception {
        // The light joins group 6 first, so the handler's rebroadcast to group 6 comes back to the
        // light itself.
        type("zcl_response", "addToGroup", id(light), "6");
        type("Enter a command", "addSwitchHandler", id(light), "6");
        light.set(0x0006, 0, 0);
        // The read attributes response carries command id 0x01, sent on to group 6 as On.
        type("Rebroadcast handler", "readAttribute", id(light), "0x0006", "0x0000");
        until(() -> light.get(0x0006, 0) == 1);
    }
}
