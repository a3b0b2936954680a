package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import belrarix.utilities.SerialUtil;
import com.telnoren.serial.types.PanId;

import java.lang.reflect.Type;

/**
 * JSON adapter used to deserialize instances of {@link NetworkPanId}.
 *
 */
public class NetworkPanIdDeserializer implements JsonDeserializer<NetworkPanId> {

    /**
     * Deserializes the JSON representation of a {@link NetworkPanId}.
     * 
     * @param json Json to deserialize
     * @param typeOfT Type of the object. Used to access the Deserializer to handle the json
     * @param context Context used by this deserializer
     * @return The deserialized {@link NetworkPanId} object
     * @throws JsonParseException This exception is thrown when an unexpected input is encountered.
     */
    @Override
    public NetworkPanId deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        // This throws IllegalStateException if the element is not a JSON object.
        JsonObject jsonObject = json.getAsJsonObject();
        // This is null when the panId key is missing, and getAsString below then throws
        // NullPointerException.
        JsonElement panIdElement = jsonObject.get(PropertyNames.PAN_ID);
        PanId shortPanId = new PanId();
        // This has to accept the exact hex text NetworkPanIdSerializer writes, or toJSON output
        // will not parse back.
        shortPanId.setBytes(SerialUtil.hexStringToMSBByteArray(panIdElement.getAsString()));
        return new NetworkPanId(shortPanId);
    }

}
