/*
 * Writes a LatencyInfo as a flat JSON object of five numeric properties, keyed by
 * PropertyNames.LatencyInfoNames so LatencyInfoDeserializer can read it back.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telnoren.rapidconnectdevice.zigbee.LatencyInfo;

import java.lang.reflect.Type;

/**
 * Serializes a {@link LatencyInfo} object to JSON.
 * @see LatencyInfoDeserializer
 */
public class LatencyInfoSerializer implements JsonSerializer<LatencyInfo> {

    @Override
    public JsonElement serialize(LatencyInfo latencyInfo, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObject = new JsonObject();
        // Enum-typed fields are stored as their getCode() values, which the deserializer reads
        // back with getAsByte. The remaining fields are written directly from the public fields.
        jsonObject.addProperty(PropertyNames.LatencyInfoNames.STATUS.toString(), latencyInfo.status.getCode());
        jsonObject.addProperty(PropertyNames.LatencyInfoNames.LATENCY.toString(), latencyInfo.latency);
        jsonObject.addProperty(PropertyNames.LatencyInfoNames.DIRECT_OR_INDIRECT.toString(), latencyInfo.directOrIndirect.getCode());
        jsonObject.addProperty(PropertyNames.LatencyInfoNames.LAST_HOP_LQI.toString(), latencyInfo.lastHopLQI);
        jsonObject.addProperty(PropertyNames.LatencyInfoNames.LAST_HOP_RSSI.toString(), latencyInfo.lastHopRSSI);
        return jsonObject;
    }

}
