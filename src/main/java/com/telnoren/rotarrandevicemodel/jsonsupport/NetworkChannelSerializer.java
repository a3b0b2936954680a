/*
 * Writes a NetworkChannel as a JSON object holding its channel mask under the "channel" key.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import belrarix.utilities.SerialUtil;

import java.lang.reflect.Type;

/**
 * Serializes network channel objects.
 * @see NetworkChannelDeserializer
 * @see NetworkChannel
 */
public class NetworkChannelSerializer implements JsonSerializer<NetworkChannel> {

    @Override
    public JsonElement serialize(NetworkChannel networkChannel, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObject = new JsonObject();
        // SerialUtil renders the mask bytes as hex and "0x" is prefixed. The key matches the one
        // NetworkChannelDeserializer reads.
        jsonObject.addProperty("channel", "0x" + SerialUtil.toHexString(networkChannel.getChannelMask().getBytes(),false,true));
        return jsonObject;
    }

}
