package com.telnoren.gatewayapi.samples;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.rapidconnectdevice.zcl.cluster.IASZone;
import com.telnoren.rotarrandevicemodel.zigbee.property.ZoneStatusProperty;

import java.util.function.BiConsumer;

/**
 * Example of handling property updates for a device
 */
public class SamplePropertyHandler implements BiConsumer<Device, Property> {

    private final JsonParser jsonParser = new JsonParser();

    /**
     * This method will be called whenever the property updates for a device
     *
     * @param device
     * @param property
     */
    @Override
    public void accept(final Device device, final Property property) {
        System.out.println("Property update triggered for device: " + device.getID());
        System.out.println("Property: " + property.getName() + ", value: " + property.getValue() + ", type: " + property.getType());

        // Only zone status updates are decoded; every update is still printed above.
        if (property.getName().equals(ZoneStatusProperty.NAME)) {
            // ZoneStatus data comes in the form of JSON bits. Let's parse this as a JSON object and
            // determine what the updated value is. In this case, we are looking for the status of
            // Alarm 1 (which is a triggered contact sensor)

            final JsonObject jsonObject = jsonParser.parse(property.getValue()).getAsJsonObject();
            // If the ALARM1 key is missing, get returns null and getAsString throws. The exception
            // propagates out of accept.
            final String alarm1 = jsonObject.get(IASZone.ZoneStatus.ALARM1.toString()).getAsString();
            // A value matching neither the triggered nor the not-triggered string prints nothing.
            if (alarm1.equals(IASZone.ZoneStatus.ALARM1.getTriggeredValue())) {
                System.out.println("ALARM 1: TRIGGERED!");
            } else if (alarm1.equals(IASZone.ZoneStatus.ALARM1.getNotTriggeredValue())) {
                System.out.println("ALARM 1: closed");
            }
        }
    }
}
