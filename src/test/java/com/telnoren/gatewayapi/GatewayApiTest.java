/*
 * Two checks that need no serial port: a ZigbeeGroup message carried to a ModelNetwork's module as
 * a multicast frame, and reuse of one Property.PropertyBuilder. The group's only gateway is the
 * device built on the network's primary device model, so sendProtocolMessage goes through that
 * device. The module's next frame of the asked type is then read back field by field.
 */
package com.telnoren.gatewayapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telnoren.gatewayapi.entity.DeviceConnectionType;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.gatewayapi.entity.ZigbeeDevice;
import com.telnoren.rapidconnectdevice.ModuleConnection;
import com.telnoren.rotarrandevicemodel.ModelNetwork;
import com.telnoren.serial.rha.zclmessages.RHASendZCLMulticast;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import belrarix.zigbee.ZigBeeInformationServiceProvider;

class GatewayApiTest {

    /**
     * The group hands the gateway device a function object whose parameters hold a whole ZigBee
     * message; the model must read it back as one, and group 10 is 0x000A on the wire.
     */
    @Test
    void groupMessageReachesTheModuleThroughTheGatewayModel() throws Exception {
        ModelNetwork network = new ModelNetwork();
        // Runnable::run as the executor runs each task handed to it on the calling thread.
        ZigbeeDevice gateway = new ZigbeeDevice(network.parent.getPrimaryDeviceModel().get(), DeviceConnectionType.LOCALLY_CONNECTED,
                ModuleConnection.MANAGER, Runnable::run);
        // No members yet, group 10 named "ten", an event handler that does nothing, a supplier
        // giving the one gateway device and List::of giving no devices.
        ZigbeeGroup group = new ZigbeeGroup(new ArrayList<>(), 10, "ten", event -> { }, () -> List.of(gateway), List::of,
                ZigBeeInformationServiceProvider.getInstance().getZigBeeInformationService());

        group.sendProtocolMessage(new ZigBeeGroupProtocolMessageRequest(0x0006, 0x01, new byte[0], true, false, false));
        RHASendZCLMulticast multicast = network.module.next(RHASendZCLMulticast.class);
        assertEquals(0x000A, multicast.getGroupID().getValue());
        assertEquals(0x0006, multicast.getClusterID().getValue());
        assertEquals(0x01, multicast.getCommandID().getValue());
    }

    @Test
    void onePropertyBuilderGivesIndependentProperties() {
        Property.PropertyBuilder builder = new Property.PropertyBuilder().setName("zigbeeCommandResponse").setType("json");
        // The same builder makes both properties; changing its value for the second must leave the
        // first property's value as it was.
        Property first = builder.setValue("{\"a\":1}").create();
        Property second = builder.setValue("{\"a\":2}").create();
        assertEquals("{\"a\":1}", first.getValue());
        assertEquals("{\"a\":2}", second.getValue());
        assertEquals("json", first.getType());
    }
}
