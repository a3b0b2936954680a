package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Used to interface with network security policy properties.
 */
public final class NetworkSecurityPolicy {
    /**
     * One Gson is built once per class, and its adapters fix the JSON form to the
     * joinByInstallCode and keyExchange keys.
     */
    private static final Gson gson;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(NetworkSecurityPolicy.class, new NetworkSecurityPolicyDeserializer());
        gsonBuilder.registerTypeAdapter(NetworkSecurityPolicy.class, new NetworkSecurityPolicySerializer());
        gson = gsonBuilder.create();
    }

    /**
     * Represents if network devices can join the network using an install code.
     */
    private com.telnoren.serial.types.Boolean joinByInstallCode;
    
    /**
     * Represents if the trust center will perform key exchanges when a node securely
     * joins the network.
     */
    private com.telnoren.serial.types.Boolean keyExchange;

    /**
     * Instantiates a NetworkSecurityPolicy.
     */
    public NetworkSecurityPolicy() {
        // Each flag gets its own Boolean instance, so the two flags never share state.
        this(new com.telnoren.serial.types.Boolean(), new com.telnoren.serial.types.Boolean());
    }

    /**
     * @param joinByInstallCode If true devices can join using Install Code.
     * @param keyExchange If true trust will run Key Exchange when a device joins with install code.
     */
    public NetworkSecurityPolicy(com.telnoren.serial.types.Boolean joinByInstallCode, com.telnoren.serial.types.Boolean keyExchange) {
        // The serial Boolean is spelled out in full because java.lang.Boolean is imported
        // implicitly. Values are stored as given; a null is accepted here but makes the serializer
        // throw.
        this.joinByInstallCode = joinByInstallCode;
        this.keyExchange = keyExchange;
    }
    
    /**
     * @return If true devices can join using Install Code.
     */
    public com.telnoren.serial.types.Boolean getJoinByInstallCode() {
        return joinByInstallCode;
    }

    /**
     * @return If true trust will run Key Exchange when a device joins with install code.
     */
    public com.telnoren.serial.types.Boolean getKeyExchange() {
        return keyExchange;
    }

    /**
     * Converts the JSON String to a Network Security Policy object
     * 
     * @param json JSON to be parsed  
     * @return NetworkSecurityPolicy instance 
     */
    public static NetworkSecurityPolicy fromJSON(String json) {
        // Gson returns null for null or empty input rather than throwing.
        return gson.fromJson(json, NetworkSecurityPolicy.class);
    }

    /**
     * Converts this network security policy object to a JSON string.
     * 
     * @return this network security policy object as a JSON string.
     */
    public String toJSON() {
        return gson.toJson(this);
    }

}
