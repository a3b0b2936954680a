package com.telnoren.gatewayapi.sample.iaszone;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.rotarrandevicemodel.zigbee.property.ZoneStatusProperty;

import java.util.function.BiConsumer;

import belrarix.zigbee.zcl.cluster.IASZone;

/**
 * Property update callback shared across devices. It logs every update and, for zone status,
 * reports the ALARM1 state.
 */
public class IasPropertyHandler implements BiConsumer<Device, Property> {

    private final JsonParser jsonParser = new JsonParser();

    /**
     * Handles events triggered by property updates.
     * Prints the updated property and, for zone status updates, the state of ALARM1.
     * @param device the device whose property was updated
     * @param property the property that was updated
     */
    @Override
    public void accept(Device device, Property property) {
        System.out.println("Property update triggered for device: " + device.getID());
        System.out.println("Property: " + property.getName() +
                ", value: " + property.getValue() +
                ", type: " + property.getType());
        // The name match is case-sensitive here.
        if (property.getName().equals(ZoneStatusProperty.NAME)) {
            // The zone status value must be a JSON object that contains an ALARM1 key; otherwise
            // this line throws.
            JsonObject jsonObject = jsonParser.parse(property.getValue()).getAsJsonObject();
            String alarm1 = jsonObject.get(IASZone.ZoneStatus.ALARM1.toString()).getAsString();
            if (alarm1.equals(IASZone.ZoneStatus.ALARM1.getTriggeredValue())) {
                System.out.println("ALARM 1: TRIGGERED!");
            } else if(alarm1.equals(IASZone.ZoneStatus.ALARM1.getNotTriggeredValue())) {
                System.out.println("ALARM 1: closed");
            }
        }
    }

}
