/*
 * Rebuilds a LatencyInfo from a JSON object whose keys come from PropertyNames.LatencyInfoNames,
 * the same keys LatencyInfoSerializer writes.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.telnoren.rapidconnectdevice.zigbee.LatencyInfo;
import com.telnoren.serial.types.DirectOrIndirectEnum;
import com.telnoren.serial.types.LatencyStatusEnum;

import java.lang.reflect.Type;

/**
 * Deserializes a {@link LatencyInfo} object from JSON.
 * @see LatencyInfoSerializer
 */
public class LatencyInfoDeserializer implements JsonDeserializer<LatencyInfo> {

    @Override
    public LatencyInfo deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // The element must be a JSON object; getAsJsonObject throws IllegalStateException
        // otherwise.
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        // All five properties are required. JsonObject.get returns null for a missing key, and the
        // getAs calls below would then throw NullPointerException.
        JsonElement status = jsonObject.get(PropertyNames.LatencyInfoNames.STATUS.toString());
        JsonElement latency = jsonObject.get(PropertyNames.LatencyInfoNames.LATENCY.toString());
        JsonElement directOrIndirect = jsonObject.get(PropertyNames.LatencyInfoNames.DIRECT_OR_INDIRECT.toString());
        JsonElement lastHopLQI = jsonObject.get(PropertyNames.LatencyInfoNames.LAST_HOP_LQI.toString());
        JsonElement lastHopRSSI = jsonObject.get(PropertyNames.LatencyInfoNames.LAST_HOP_RSSI.toString());
        // The status and direct/indirect codes are read as single bytes and wrapped in their enum
        // types. Latency, LQI and RSSI stay plain ints and are passed in constructor order:
        // status, latency, direct/indirect, LQI, RSSI.
        LatencyStatusEnum latencyStatusEnum = new LatencyStatusEnum(status.getAsByte());
        DirectOrIndirectEnum directOrIndirectEnum = new DirectOrIndirectEnum(directOrIndirect.getAsByte());
        int latencyVal = latency.getAsInt();
        int lastHopLQIVal = lastHopLQI.getAsInt();
        int lastHopRSSIVal = lastHopRSSI.getAsInt();
        return new LatencyInfo(latencyStatusEnum, latencyVal, directOrIndirectEnum, lastHopLQIVal, lastHopRSSIVal);
    }
}
