package com.telnoren.gatewayapi.entity;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads {"name": ..., "parameters": {...}} into a FunctionObject. A parameter value that is not a
 * string is kept as its JSON text, and getParameters gives the parameters back as they were
 * written, so a nested object (a whole ZigBee message) stays an object for the device model.
 */
public class FunctionObjectDeserializer implements JsonDeserializer<FunctionObject> {

    @Override
    public FunctionObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        final String name = jsonObject.has(FunctionObject.NAME) ? jsonObject.get(FunctionObject.NAME).getAsString() : null;
        final JsonObject parameters = jsonObject.has(FunctionObject.PARAMETERS) ? jsonObject.getAsJsonObject(FunctionObject.PARAMETERS) : new JsonObject();

        final Map<String, String> parameterMap = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : parameters.entrySet()) {
            final JsonElement value = entry.getValue();
            parameterMap.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return new FunctionObject(name, parameterMap) {
            @Override
            public String getParameters() {
                return parameters.toString();
            }
        };
    }
}
