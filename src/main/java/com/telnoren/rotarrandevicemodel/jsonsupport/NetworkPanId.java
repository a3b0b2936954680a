package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnoren.serial.types.PanId;

/**
 * Used to store the network's 16 bit short pan id.
 */
public final class NetworkPanId {
    /**
     * One Gson is built once and shared by all instances, and a single Gson may be used from
     * several threads.
     */
    private static final Gson gson;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Registering both adapters makes fromJSON and toJSON use the hex panId form instead of
        // field-by-field reflection.
        gsonBuilder.registerTypeAdapter(NetworkPanId.class, new NetworkPanIdDeserializer());
        gsonBuilder.registerTypeAdapter(NetworkPanId.class, new NetworkPanIdSerializer());
        gson = gsonBuilder.create();
    }

    /**
     * Short pan id for this network.
     */
    private PanId shortPanId;

    /**
     * Instantiates a NetworkPanId.
     */
    public NetworkPanId() {
        this(new PanId());
    }

    /**
     * 
     * @param shortPanId 16 bit short pan id
     */
    public NetworkPanId(PanId shortPanId) {
        this.shortPanId = shortPanId;
    }

    /**
     * @return The short pan id for this network.
     */
    public PanId getShortPanId() {
        return shortPanId;
    }

    /**
     * Converts the JSON String to a NetworkPanId object
     * 
     * @param json JSON to be parsed  
     * @return NetworkPanId instance 
     */
    public static NetworkPanId fromJSON(String json) {
        // Gson returns null for null or empty input rather than throwing.
        return gson.fromJson(json, NetworkPanId.class);
    }

    /**
     * Converts this NetworkPanId object to a JSON string.
     * 
     * @return this NetworkPanId as a JSON string.
     */
    public String toJSON() {
        return gson.toJson(this);
    }
}
