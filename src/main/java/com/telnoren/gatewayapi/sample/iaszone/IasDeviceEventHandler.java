/*
 * Sample handler that prepares IAS zone devices as they are added and detaches them when removed.
 * For an added device it registers the shared handlers, then asynchronously reads two properties.
 * The CIE address is rewritten if it differs from the connected gateway's EUI, and zone status is
 * bound to that gateway. The EUI comes from the gateway device's cached ProtocolProperty JSON,
 * fetched through IasZoneApp.gw.
 */
package com.telnoren.gatewayapi.sample.iaszone;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnoren.gatewayapi.PropertyCommandData;
import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.gatewayapi.event.device.DeviceEvent;
import com.telnoren.gatewayapi.event.device.DeviceEventHandler;
import com.telnoren.gatewayapi.event.device.DeviceEventStatus;
import com.telnoren.gatewayapi.exception.InvalidInputException;
import com.telnoren.rotarrandevicemodel.zigbee.property.IASCIEAddressProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.ZoneStatusProperty;

import java.util.Optional;

public class IasDeviceEventHandler implements DeviceEventHandler {

    /**
     * A single instance of each handler is registered on every added device, so any state they
     * held would be shared across devices.
     */
    private final IasPropertyHandler propertyHandler = new IasPropertyHandler();
    private final IasProtocolPassthroughHandler protocolHandler = new IasProtocolPassthroughHandler();

    /**
     * Handles device events.
     * Device event can be: device added or removed
     * @param event DeviceEvent
     */
    @Override
    public void onDeviceEvent(DeviceEvent event) {
        DeviceEventStatus eventStatus = event.getStatus();
        Device device = event.getDevice();
        String deviceId = device.getID();
        String deviceType = device.getDeviceType().getType();
        String deviceCategory = device.getDeviceType().getCategory();

        printDeviceEvent(eventStatus, deviceId, deviceType, deviceCategory);

        // DeviceEventStatus has only these two values, so every event either registers or removes
        // handlers.
        switch (eventStatus) {
            case DEVICE_ADDED:
                // register property and protocol callbacks
                device.addPropertyUpdateHandler(propertyHandler);
                device.addProtocolHandler(protocolHandler);

                // read IAS CIE Address (to see if it's set properly)
                device.getProperty(IASCIEAddressProperty.NAME)
                        .thenAccept(property -> {
                            printDiscoveredProperty(property);
                            handleCieAddressRegistration(device, property);
                        });

                // read ZoneStatus and bind it to the gateway
                device.getProperty(ZoneStatusProperty.NAME)
                        .thenAccept(property -> {
                            // The two property reads are issued independently, so these callbacks
                            // may run in either order, and neither depends on the other.
                            printDiscoveredProperty(property);
                            handleZoneStatusBinding(device, property);
                        });
                break;

            case DEVICE_REMOVED:
                // clean up
                device.removeAllProtocolHandlers();
                device.removeAllPropertyUpdateHandlers();
                break;
        }

    }

    private static void printDeviceEvent(DeviceEventStatus eventStatus, String deviceId, String deviceType, String deviceCategory) {
        StringBuilder sb = new StringBuilder();
        sb.append("Device Event: ").append(eventStatus.toString()).append(", ")
                .append("Device Id: ").append(deviceId).append(", ")
                .append("Device Type: ").append(deviceType).append(", ")
                .append("Device Category: ").append(deviceCategory);

        System.out.println(sb.toString());
    }

    private static void printDiscoveredProperty(Property property) {
        System.out.println("Discovered: " + property.toString());
    }

    private static void handleCieAddressRegistration(Device device, Property property) {
        if (property.getName().equalsIgnoreCase(IASCIEAddressProperty.NAME)) {
            String gatewayEui = getConnectedGatewayEui(device);
            // Writes only when the gateway EUI is known and the current value differs ignoring
            // case, so a value "ABC12" against the EUI "abc12" writes nothing.
            if (!gatewayEui.isEmpty() && !property.getValue().equalsIgnoreCase(gatewayEui)) {
                writeCieAddress(device, gatewayEui);
            }
        }
    }

    private static void handleZoneStatusBinding(Device device, Property property) {
        if (property.getName().equalsIgnoreCase(ZoneStatusProperty.NAME)) {
            try {
                device.bindDevice(device.getConnectedGatewayId().get(), ZoneStatusProperty.NAME)
                        .thenAccept(resultStr -> System.out.println("binding result: " + resultStr));
            } catch (InvalidInputException e) {
                // Only InvalidInputException from bindDevice is caught; the failure is printed and
                // the binding is not retried.
                System.out.println("error performing zone status binding");
            }
        }
    }

    private static String getConnectedGatewayEui(Device device) {
        String gatewayEui = "";
        try {
            Optional<Property> cachedProperty = IasZoneApp.gw
                    .getDevice(device.getConnectedGatewayId().get())
                    .getCachedProperty("ProtocolProperty");
            if (cachedProperty.isPresent()) {
                JsonParser parser = new JsonParser();
                JsonObject jsonProperty = parser.parse(cachedProperty.get().getValue()).getAsJsonObject();
                // If the JSON has no "eui" member, get returns null and getAsString throws, which
                // the catch turns into "".
                gatewayEui = jsonProperty.get("eui").getAsString();
            }
        } catch (Exception ex) {
            // Any exception, from a missing gateway id to malformed JSON, becomes "", and
            // handleCieAddressRegistration then skips the write.
            gatewayEui = "";
        }
        return gatewayEui;
    }

    private static PropertyCommandData writeCieAddress(Device device, String eui) {
        System.out.println("Writing CIE Address: " + eui);
        // The new Property is named IASCIEAddressProperty.NAME and takes "ieeeAddress" and the EUI
        // as its other arguments.
        return device.updateProperty(new Property(IASCIEAddressProperty.NAME, "ieeeAddress", eui));
    }

}
