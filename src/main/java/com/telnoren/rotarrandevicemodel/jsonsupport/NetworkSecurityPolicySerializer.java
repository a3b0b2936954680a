package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * JSON adapter used to serialize instances of {@link NetworkSecurityPolicy}. 
 *
 */
public class NetworkSecurityPolicySerializer implements JsonSerializer<NetworkSecurityPolicy> {

    /**
     * Serializes a {@link NetworkSecurityPolicy} object into its JSON representation.
     * 
     * @param src NetworkSecurityPolicy to be serialized
     * @param typeOfT Type of the object 
     * @param context Context used by this serializer
     * @return The serialized JSON element.
     */
    @Override
    public JsonElement serialize(NetworkSecurityPolicy src, Type typeOfT,
            JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
    
        // These are written as JSON strings from toString(), not as JSON booleans. The
        // deserializer parses them as text, so toString() must yield true or false.
        jsonObject.addProperty(PropertyNames.JOIN_BY_INSTALLCODE, src.getJoinByInstallCode().toString());
        jsonObject.addProperty(PropertyNames.KEY_EXCHANGE, src.getKeyExchange().toString());
        return jsonObject;
    } 
}
