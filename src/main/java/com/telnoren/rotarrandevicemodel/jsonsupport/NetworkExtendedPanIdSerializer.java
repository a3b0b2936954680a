package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import belrarix.utilities.SerialUtil;

import java.lang.reflect.Type;

/**
 *  JSON adapter used to serialize instances of {@link NetworkExtendedPanId}.
 *
 */
public class NetworkExtendedPanIdSerializer implements JsonSerializer<NetworkExtendedPanId> {

    /**
     * Serializes a {@link NetworkExtendedPanId} object into its JSON representation.
     * 
     * @param src NetworkExtendedPanId to be serialized
     * @param typeOfT Type of the object 
     * @param context Context used by this serializer
     * @return The serialized JSON element.
     */
    @Override
    public JsonElement serialize(NetworkExtendedPanId src, Type typeOfT,
            JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        // The key must be the same one the deserializer reads, so rename it on both sides
        // together. If getExtendedPanId() returns null, this line throws NullPointerException.
        jsonObject.addProperty(PropertyNames.EXTENDED_PAN_ID, 
                SerialUtil.toFormattedHexString(src.getExtendedPanId().getBytes(), true));

        return jsonObject;
    }
}
