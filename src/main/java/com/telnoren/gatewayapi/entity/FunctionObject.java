/*
 * Holds a function name with string parameters and turns them into JSON with Gson. A constructor
 * takes a map, no parameters, or Parameter varargs that it copies into a new map. toJson nests the
 * parameters under the "parameters" key beside "name".
 */
package com.telnoren.gatewayapi.entity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class FunctionObject {
    public final static String NAME = "name";
    public final static String PARAMETERS = "parameters";

    private String name;
    private Map<String, String> parameters;

    public FunctionObject(String jsonName) {
        this(jsonName, Collections.emptyMap());
    }

    public FunctionObject(String jsonName, Map<String, String> jsonParameters) {
        // A null map is rejected here, while the varargs constructor uses an empty map for null.
        Objects.requireNonNull(jsonParameters);

        this.name = jsonName;
        this.parameters = jsonParameters;
    }

    public FunctionObject(String jsonName, Parameter... jsonParameters) {

        this.name = jsonName;


        if (jsonParameters != null) {
            this.parameters = new HashMap<>(jsonParameters.length);

            for (Parameter parameter : jsonParameters) {
                // When two parameters share a name, the last value given wins.
                this.parameters.put(parameter.getName(), parameter.getValue());
            }
        } else {
            this.parameters = Collections.emptyMap();
        }
    }

    public String getName() {
        return name;
    }

    public String getParameters () {
        Gson gson = new Gson();

        // Returns only the parameters map as JSON, e.g. {"a":"1"}, without the name.
        return gson.toJson(this.parameters);
    }

    public String toJson () {
        Gson gson = new Gson();
        JsonObject jObj = new JsonObject();

        jObj.addProperty(NAME, this.name);
        JsonObject paramObj = new JsonObject();
        for (Map.Entry<String, String> entry : this.parameters.entrySet()) {
            paramObj.addProperty(entry.getKey(), entry.getValue());
        }
        jObj.add(PARAMETERS, paramObj);

        return gson.toJson(jObj);
    }

}
