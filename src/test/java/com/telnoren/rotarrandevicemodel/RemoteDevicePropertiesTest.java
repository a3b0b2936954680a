/*
 * Checks remote device properties against ZCL frames played in through ModelNetwork. Reports
 * update the cached values, writes send RHASendZCLUnicast frames that the test reads back with
 * next, and invalid input throws InvalidParameterException. Each test instance builds a fresh
 * network.
 */
package com.telnoren.rotarrandevicemodel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParser;
import com.telnoren.rapidconnectdevice.ModuleConnection;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.PropertyNames;
import com.telnoren.rotarrandevicemodel.zigbee.function.DiscoverAttributeListFunction;
import com.telnoren.rotarrandevicemodel.zigbee.property.OccupiedHeatingSetpointProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.SystemModeProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.ZoneStatusProperty;
import com.telnoren.serial.rha.zclmessages.RHASendZCLUnicast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class RemoteDevicePropertiesTest {

    private final ModelNetwork network = new ModelNetwork();

    /**
     * Declared because the network field's initializer throws a checked exception, and Java then
     * requires every constructor to declare that exception.
     */
    RemoteDevicePropertiesTest() throws Exception {
    }

    private String value(String name) {
        return network.remote().getProperty(name).get().getProperty().cachedProperty;
    }

    private void write(String name, String value) throws InvalidParameterException {
        // Only submits the write dialogue and does not wait for it; the test checks the effect
        // through the frame it sends.
        ModuleConnection.MANAGER.submit(network.remote().getProperty(name).get().writeProperty(value).dialogueRecord);
    }

    @Test
    void onOffFollowsReportsAndIsWrittenWithTheOnCommand() throws Exception {
        String onOff = PropertyNames.OnOffPropertyInfo.NAME.toString();
        // Reports attribute 0x0000 as type 0x10 (boolean) with value 1.
        network.report(0x0006, 0x00, 0x00, 0x10, 0x01);
        assertEquals("true", value(onOff));
        network.report(0x0006, 0x00, 0x00, 0x10, 0x00);
        assertEquals("false", value(onOff));

        write(onOff, "true");
        RHASendZCLUnicast on = network.module.next(RHASendZCLUnicast.class);
        assertEquals(0x0006, on.getClusterID().getValue());
        // 0x01 is the On command of the On/Off cluster.
        assertEquals(0x01, on.getCommandID().getValue());
    }

    @Test
    void thermostatSetpointAndSystemMode() throws Exception {
        // Two records. Attribute 0x0012 is type 0x29 (int16) with value 0x08CA = 2250, read as
        // 22.50 in hundredths. Attribute 0x001C is type 0x30 (enum8) with value 4, shown as heat.
        network.report(0x0201, 0x12, 0x00, 0x29, 0xCA, 0x08, 0x1C, 0x00, 0x30, 0x04);
        assertEquals("22.5", value(OccupiedHeatingSetpointProperty.NAME));
        assertEquals("heat", value(SystemModeProperty.NAME));

        write(OccupiedHeatingSetpointProperty.NAME, "22.5");
        RHASendZCLUnicast write = network.module.next(RHASendZCLUnicast.class);
        assertEquals(0x02, write.getCommandID().getValue());
        // Write Attributes payload: the attribute id, the type, then 2250 low byte first.
        assertArrayEquals(new byte[]{0x12, 0x00, 0x29, (byte) 0xCA, 0x08}, write.getPayload().getValue());

        DeviceProperty systemMode = network.remote().getProperty(SystemModeProperty.NAME).get();
        assertThrows(InvalidParameterException.class, () -> systemMode.writeProperty("turbo"));
        assertThrows(InvalidParameterException.class, () -> network.remote().getFunction(DiscoverAttributeListFunction.FUNCTION_NAME, ""));
    }

    @Test
    void zoneStatusFollowsReportsAndChangeNotifications() throws Exception {
        // Zone status attribute 0x0002, type 0x19 (16-bit bitmap), with all bits clear.
        network.report(0x0500, 0x02, 0x00, 0x19, 0x00, 0x00);
        assertEquals("Closed", alarm1());
        List<DeviceProperty> updates = new CopyOnWriteArrayList<>();
        // Added after the report, so it records only the notification below.
        network.remote().addPropertyEventListener((property, event) -> updates.add(property));

        // Frame control 0x09 marks a cluster-specific command sent server to client. Command 0x00
        // carries zone status 0x0001, and its bit 0 is alarm1.
        network.receive(0x0500, 0x09, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00);
        assertEquals("Opened", alarm1());
        assertEquals(ZoneStatusProperty.NAME, updates.get(0).name);
    }

    private String alarm1() {
        return JsonParser.parseString(value(ZoneStatusProperty.NAME)).getAsJsonObject().get("alarm1").getAsString();
    }
}
