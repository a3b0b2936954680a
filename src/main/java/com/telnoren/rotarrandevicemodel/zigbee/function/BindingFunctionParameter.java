/*
 * Carries the destination device ID, source device ID and property name for a binding request.
 * Gson reads and writes it by field name, so the JSON keys are destinationID, sourceID and
 * propertyNameToBind, and a key that is missing leaves its field null.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * This Class contains the parameters needed for a binding function
 *
 */
public final class BindingFunctionParameter {

    private final String destinationID;
    private final String sourceID;
    private final String propertyNameToBind;

    /*
     * Gson
     */
    private final static Gson gson;

    static {
        // Default settings: fields are serialized by their Java names, and null fields are left
        // out of the output.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();
    }

    public BindingFunctionParameter(String destinationID, String sourceID, String propertyNameToBind) {
        this.destinationID = destinationID;
        this.sourceID = sourceID;
        this.propertyNameToBind = propertyNameToBind;
    }

    public String getDestinationID() {
        return destinationID;
    }

    public String getSourceID() {
        return sourceID;
    }

    public String getPropertyNameToBind() {
        return propertyNameToBind;
    }

    /**
     * Produces the JSON that BindingFunction later parses back into this class.
     */
    public static String toJson(BindingFunctionParameter bindingFunctionParameters) {
        return gson.toJson(bindingFunctionParameters);
    }
}
