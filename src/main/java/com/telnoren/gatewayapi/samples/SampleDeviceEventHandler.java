/*
 * Sample handler that reacts to device lifecycle events. When a device is added, it attaches one
 * property update handler and one protocol passthrough handler, then fetches the device's
 * properties asynchronously and handles each one. For each property it prints it, may register the
 * gateway as the device's CIE address, and may bind zone status reporting to the connected
 * gateway. The gateway EUI used for that registration comes from the cached "protocolProperty"
 * JSON of the gateway device, looked up through SampleIasZoneApp.gw. When a device is removed, all
 * of its protocol and property update handlers are detached.
 */
package com.telnoren.gatewayapi.samples;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnoren.gatewayapi.CommandData;
import com.telnoren.gatewayapi.PropertyCommandData;
import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.gatewayapi.event.device.DeviceEvent;
import com.telnoren.gatewayapi.event.device.DeviceEventHandler;
import com.telnoren.gatewayapi.event.device.DeviceEventStatus;
import com.telnoren.gatewayapi.exception.InvalidInputException;
import com.telnoren.rotarrandevicemodel.zigbee.property.IASCIEAddressProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.ZoneStatusProperty;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class SampleDeviceEventHandler implements DeviceEventHandler
{
	/**
	 * One handler instance of each kind is created per event handler and attached to every added
	 * device, so any state they hold is shared across devices.
	 */
	private final SamplePropertyHandler propertyHandler = new SamplePropertyHandler();
	private final SampleProtocolPassthroughHandler protocolHandler = new SampleProtocolPassthroughHandler();
	
	@Override
	public void onDeviceEvent(DeviceEvent event)
	{
		final DeviceEventStatus eventStatus = event.getStatus();
        final Device device = event.getDevice();

        final String deviceId = device.getID();
        final String deviceType = device.getDeviceType().getType();
        
        System.out.println("Device Event: " + eventStatus);
        System.out.println("Device Id: " + deviceId);
        System.out.println("Device Type: " + deviceType);
        
		switch (eventStatus)
		{
			case DEVICE_ADDED:
				device.addPropertyUpdateHandler(propertyHandler);
				device.addProtocolHandler(protocolHandler);
				
				//print all device properties that were discovered
				CompletableFuture<Collection<Property>> properties = device.getProperties();
				// Runs only when the properties future completes normally, after onDeviceEvent may
				// already have returned; if the future fails, no property is printed or handled.
				properties.thenAccept(collection -> {
					for(Property p : collection)
					{
						//print the property name, value and type
						printDiscoveredProperty(p);
						
						//handle CIE address registration if the property IAS CIE Address became available
						handleCieAddressRegistration(device, p);
						
						//will handle zone status bindings if the property zone status became available
						handleZoneStatusBinding(device, p);
					}
				});
				break;
			case DEVICE_REMOVED:
				device.removeAllProtocolHandlers();
				device.removeAllPropertyUpdateHandlers();
				break;
			default:
				break;
		}
	}
	
	private static void printDiscoveredProperty(Property p)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Discovered Property: ").append(p.getName())
			.append(", with value: ").append(p.getValue())
			.append(", of type: ").append(p.getType());
		System.out.println(sb.toString());
	}

	
	private static void handleCieAddressRegistration(Device device, Property property)
	{
		// Register the gateway CIE address with the device if the CIE address
		// becomes available.  We register the address if the gateway EUI 
		// doesn't match the CIE address
		if (property.getName().equalsIgnoreCase(IASCIEAddressProperty.NAME))
		{
			String gatewayEui = getConnectedGatewayEui(device);
			
			// An empty EUI means the gateway lookup failed, so nothing is written. The comparison
			// ignores case, so "00AB" and "00ab" count as equal and cause no rewrite.
			if (!gatewayEui.isEmpty() && !property.getValue().equalsIgnoreCase(gatewayEui))
			{
				writeCieAddress(device, gatewayEui);
			}
		}
	}
	
	private static void handleZoneStatusBinding(Device device, Property property)
	{
		if (property.getName().equalsIgnoreCase(ZoneStatusProperty.NAME))
		{			
			// Only InvalidInputException is caught here; any other exception from the bind call
			// escapes into the enclosing properties callback.
			try {
				((CommandData) device.bindDevice(device.getConnectedGatewayId().get(), ZoneStatusProperty.NAME).get())
				.getCommandResult()
				.thenAccept((resultStr) -> {
					System.out.println("binding result: " + resultStr);
				});	
			} catch (InvalidInputException e) {
				System.out.println("error performing zone status binding");
			}
		}
	}
	
	private static String getConnectedGatewayEui(Device device)
	{
		// Stays empty if the gateway has no cached protocol property, or if any step of the lookup
		// or JSON parsing throws, for example when the "eui" key is missing.
		String gatewayEui = "";
		try 
		{
			// Get the protocol property from the gateway device based on the device connected
			// gateway id.
			Optional<Property> o = SampleIasZoneApp.gw.getDevice(device.getConnectedGatewayId().get()).getCachedProperty("protocolProperty");
			if (o.isPresent())
			{
				JsonParser parser = new JsonParser();
				// Expects the property value to be a JSON object string with an "eui" member.
				JsonObject jsonProperty = parser.parse(o.get().getValue()).getAsJsonObject();
				gatewayEui = jsonProperty.get("eui").getAsString();
			}
		}
		catch (Exception ex)
		{
			gatewayEui = "";
		}
		
		return gatewayEui;
	}
	
	private static PropertyCommandData writeCieAddress(Device device, String eui)
	{
		System.out.println("Writing CIE Address: " + eui);
		// Writes the EUI as a new IAS CIE address property whose type is "ieeeAddress", using the
		// same update path as other property changes.
		return device.updateProperty(new Property(IASCIEAddressProperty.NAME, "ieeeAddress", eui));
	}
}
