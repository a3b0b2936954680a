package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.telnoren.rotarrandevicemodel.zigbee.function.ConfigureReportingFunctionParameter;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * A JsonDeserializer that knows how to convert a JSON string into an Object
 * of Class ConfigureReportingFunctionParameter.
 * 
 */
public class ConfigureReportingFunctionDeserializer implements JsonDeserializer<ConfigureReportingFunctionParameter>
{

    private Gson gson = new GsonBuilder().create();

    public ConfigureReportingFunctionDeserializer()
    {
    }

    @Override
    public ConfigureReportingFunctionParameter deserialize(JsonElement jsonElement,
                                                           Type type,
                                                           JsonDeserializationContext jsonDeserializationContext) throws JsonParseException
    {

        // sourceID and propertyName must be present, because get() returns null for a missing key
        // and getAsString() then throws.
        JsonObject jObj = jsonElement.getAsJsonObject();
        String sourceID = jObj.get("sourceID").getAsString();
        String propertyName = jObj.get("propertyName").getAsString();
        Map<String, String> map;
        try
        {
            //Grub the map the normal way.
            map = jsonDeserializationContext.deserialize(jObj.get("parameters"), Map.class);
        }
        catch (JsonParseException ex)
        {
            //If we encounter an error grubbing out the map, grab it as a string from the JSON structure
            //and then convert to a map.
            String mapString = jObj.get("parameters").getAsString();
            map = gson.fromJson(mapString, Map.class);
        }


        return new ConfigureReportingFunctionParameter(sourceID, propertyName, map);
    }
}
