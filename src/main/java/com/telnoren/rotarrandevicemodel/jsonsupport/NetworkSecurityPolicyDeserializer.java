package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * JSON adapter used to deserialize instances of {@link NetworkSecurityPolicy}. 
 */
public class NetworkSecurityPolicyDeserializer implements JsonDeserializer<NetworkSecurityPolicy> {

    /**
     * Deserializes the JSON representation of a {@link NetworkSecurityPolicy}.
     * 
     * @param json Json to deserialize
     * @param typeOfT Type of the object. Used to access the Deserializer to handle the json
     * @param context Context used by this deserializer
     * @return The deserialized {@link NetworkSecurityPolicy} object
     * @throws JsonParseException This exception is thrown when an unexpected input is encountered.
     */
    @Override
    public NetworkSecurityPolicy deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        // This throws IllegalStateException if the element is not a JSON object.
        JsonObject jsonObject = json.getAsJsonObject();

        // This is null when the key is absent, and getAsBoolean two lines below then throws
        // NullPointerException.
        JsonElement joinbyInstallCodeElement = jsonObject.get(PropertyNames.JOIN_BY_INSTALLCODE);
        com.telnoren.serial.types.Boolean joinByInstallCode = new com.telnoren.serial.types.Boolean();
        // Gson's getAsBoolean also takes a string primitive and reads it with
        // Boolean.parseBoolean, which lets it read the string values the serializer writes. Any
        // text other than true, in any case, gives false.
        joinByInstallCode.setValue(joinbyInstallCodeElement.getAsBoolean());
    
        JsonElement keyExchangeElement = jsonObject.get(PropertyNames.KEY_EXCHANGE);
        com.telnoren.serial.types.Boolean keyExchange = new com.telnoren.serial.types.Boolean();
        keyExchange.setValue(keyExchangeElement.getAsBoolean());
        
        return new NetworkSecurityPolicy(joinByInstallCode, keyExchange);
    }

}
