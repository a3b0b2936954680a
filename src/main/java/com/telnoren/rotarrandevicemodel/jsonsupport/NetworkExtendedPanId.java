package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnoren.serial.types.ExtendedPanId;

/**
 * A class used to represent an extended PAN ID.
 */

public final class NetworkExtendedPanId {

    /**
     * Both adapters are registered, so fromJSON and toJSON use the custom JSON form rather than
     * Gson's default field mapping.
     */
    private static final Gson gson;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(NetworkExtendedPanId.class, new NetworkExtendedPanIdDeserializer());
        gsonBuilder.registerTypeAdapter(NetworkExtendedPanId.class, new NetworkExtendedPanIdSerializer());

        gson = gsonBuilder.create();

    }

    private ExtendedPanId extendedPanId;


    /**
     * A parameter-less constructor used for serialization and deserialization.
     */
    public NetworkExtendedPanId() {
        // Starts from a new ExtendedPanId.
        this(new ExtendedPanId());
    }

    public NetworkExtendedPanId(ExtendedPanId extendedPanId) {
        // Keeps the given ExtendedPanId itself, not a copy.
        this.extendedPanId = extendedPanId;
    }

    /**
     * Returns the stored instance, so changes made through it affect this object.
     */
    public ExtendedPanId getExtendedPanId() {
        return extendedPanId;
    }

    /**
     * Attempts to create a {@link NetworkExtendedPanId} object by parsing the supplied {@link String}
     * as a JSON formatted {@link String}
     *
     * @param json a JSON formatted {@link String}
     * @return a new {@link NetworkExtendedPanId} object
     */
    public static NetworkExtendedPanId fromJSON(String json) {
        return gson.fromJson(json, NetworkExtendedPanId.class);
    }

    /**
     * Convert the current object to a JSON formatted {@link String}
     *
     * @return a JSON formatted {@link String}
     */
    public String toJSON() {
        return gson.toJson(this);
    }

}
