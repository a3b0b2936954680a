package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnoren.serial.types.Bitmap32;

import java.util.List;

/**
 * A class used to represent a Network Channel. this class is primarily used for Gson integration.
 */
public final class NetworkChannel {

    /**
     * Registers both adapters, so fromJSON and toJSON use the single "channel" hex-string form.
     */
    private static final Gson gson;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(NetworkChannel.class, new NetworkChannelDeserializer());
        gsonBuilder.registerTypeAdapter(NetworkChannel.class, new NetworkChannelSerializer());
        gson = gsonBuilder.create();
    }

    public final static int MIN_CHANNEL = 11; //Range of 11-26 inclusive
    public final static int MAX_CHANNEL = 26;


    private Bitmap32 channelMask;


    /**
     * Starts from a new, empty Bitmap32.
     */
    public NetworkChannel() {
        this(new Bitmap32());
    }

    /**
     * Convenience constructor for supplying a pre-constructed {@link Bitmap32}
     *
     * @param channelMask a {@link Bitmap32} representing channels a network may be on.
     */
    public NetworkChannel(Bitmap32 channelMask) {
        // Stores the given mask itself, so later changes to that Bitmap32 show up in this object.
        this.channelMask = channelMask;
    }

    /**
     * Adds all supplied values as possible network channels
     *
     * @param newNetworkChannels an {@link Integer} array of all new possible channels.
     * @see NetworkChannel#addChannel(Integer)
     */
    public void addChannel(Integer... newNetworkChannels) {
        // Stops at the first invalid channel, and channels already added before it stay set.
        for (Integer id : newNetworkChannels) {
            addChannel(id);
        }
    }

    public void addChannel(List<Integer> channels) {
        channels.forEach(this::addChannel);
    }

    /**
     * Adds a possible network channel to the current Channel Mask.
     *
     * @param newNetworkChannel a possible network channel.
     */
    public void addChannel(Integer newNetworkChannel) {
        // Channel numbers map straight to bit numbers, so channel 11 sets bit 11. Through this
        // method only bits 11 to 26 can be set. A null channel throws NullPointerException on
        // unboxing.
        if (newNetworkChannel < MIN_CHANNEL || newNetworkChannel > MAX_CHANNEL) {
            String message = String.format("Invalid Channel '%d'. Channels must be between %d and %d", newNetworkChannel, MIN_CHANNEL, MAX_CHANNEL);
            throw new IllegalArgumentException(message);
        }
        this.channelMask.setBit(newNetworkChannel);
    }

    /**
     * Returns the stored mask, not a copy.
     */
    public Bitmap32 getChannelMask() {
        return channelMask;
    }

    /**
     * Attempts to create a {@link NetworkChannel} object by parsing the supplied {@link String}
     * as a JSON formatted {@link String}
     *
     * @param json a JSON formatted {@link String}
     * @return a new {@link NetworkChannel} object
     */
    public static NetworkChannel fromJSON(String json) {
        return gson.fromJson(json, NetworkChannel.class);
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
