/*
 * Holds the destination device ID that LatencyRequestFunction reads. It writes that ID out with a
 * default Gson, so the JSON key is the field name destinationID.
 */
package com.telnoren.rotarrandevicemodel.zigbee.function;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class LatencyRequestFunctionParameter {

    private final static Gson gson;

    static {
        final GsonBuilder builder = new GsonBuilder();
        gson = builder.create();
    }

    private final String destinationID;

    public LatencyRequestFunctionParameter(String destinationID) {
        this.destinationID = destinationID;
    }

    public String getDestinationID() {
        return destinationID;
    }

    public static String toJson(LatencyRequestFunctionParameter parameter) {
        return gson.toJson(parameter);
    }
}
