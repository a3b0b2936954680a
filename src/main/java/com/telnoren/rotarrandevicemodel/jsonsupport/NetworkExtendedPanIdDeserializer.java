package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import belrarix.utilities.SerialUtil;
import com.telnoren.serial.types.ExtendedPanId;

import java.lang.reflect.Type;

/**
 * JSON adapter used to deserialize instances of {@link NetworkExtendedPanId}. 
 */
public class NetworkExtendedPanIdDeserializer implements JsonDeserializer<NetworkExtendedPanId> {

    /**
     * Deserializes the JSON representation of a {@link NetworkExtendedPanId}.
     * 
     * @param json Json to deserialize
     * @param typeOfT Type of the object. Used to access the Deserializer to handle the json
     * @param context Context used by this deserializer
     * @return The deserialized {@link NetworkExtendedPanId} object
     * @throws JsonParseException This exception is thrown when an unexpected input is encountered.
     */
    @Override
    public NetworkExtendedPanId deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        // Gson throws IllegalStateException here if the element is not a JSON object, such as an
        // array or a bare string.
        JsonObject jsonObject = json.getAsJsonObject();
        // This is null when the extendedPanId key is absent, and the getAsString call below then
        // throws NullPointerException.
        JsonElement extendedPanIdElement = jsonObject.get(PropertyNames.EXTENDED_PAN_ID);
        ExtendedPanId extendedPanId = new ExtendedPanId();
        // This must accept the exact hex text the serializer writes with toFormattedHexString, or
        // toJSON output will not parse back.
        extendedPanId.setBytes(SerialUtil.hexStringToMSBByteArray(extendedPanIdElement.getAsString()));

        return new NetworkExtendedPanId(extendedPanId);
    }

}
