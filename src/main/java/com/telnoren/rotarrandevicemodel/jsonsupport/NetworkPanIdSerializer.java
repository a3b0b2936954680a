package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import belrarix.utilities.SerialUtil;

import java.lang.reflect.Type;

/**
 * JSON adapter used to serialize instances of {@link NetworkPanId}. 
 *
 */
public class NetworkPanIdSerializer implements JsonSerializer<NetworkPanId> {

    /**
     * Serializes a {@link NetworkPanId} object into its JSON representation.
     * 
     * @param src NetworkPanId to be serialized
     * @param typeOfT Type of the object 
     * @param context Context used by this serializer
     * @return The serialized JSON element.
     */
    @Override
    public JsonElement serialize(NetworkPanId src, Type typeOfT,
            JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        // The key and hex format must stay in step with NetworkPanIdDeserializer. If
        // getShortPanId() returns null, this throws NullPointerException.
        jsonObject.addProperty(PropertyNames.PAN_ID, 
                SerialUtil.toFormattedHexString(src.getShortPanId().getBytes(), true));

        return jsonObject;
    }
}
