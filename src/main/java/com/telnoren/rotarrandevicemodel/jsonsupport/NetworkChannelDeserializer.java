/*
 * Turns a JSON object with a "channel" hex string into a NetworkChannel whose Bitmap32 mask is
 * filled from that string.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import belrarix.utilities.SerialUtil;
import com.telnoren.serial.types.Bitmap32;

import java.lang.reflect.Type;

/**
 * Deserializes JSON Network Channel objects.
 * @see NetworkChannel
 * @see NetworkChannelSerializer
 */
public class NetworkChannelDeserializer implements JsonDeserializer<NetworkChannel> {

    @Override
    public NetworkChannel deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        // The key must match the one NetworkChannelSerializer writes. A missing key leaves
        // channelElement null, and getAsString then throws NullPointerException.
        JsonElement channelElement = jsonObject.get("channel");
        Bitmap32 channel = new Bitmap32();
        // The bytes are loaded straight into the mask with setBytes, so addChannel's 11 to 26
        // range check is not applied.
        channel.setBytes(SerialUtil.hexStringToMSBByteArray(channelElement.getAsString()));
        return new NetworkChannel(channel);
    }
}
