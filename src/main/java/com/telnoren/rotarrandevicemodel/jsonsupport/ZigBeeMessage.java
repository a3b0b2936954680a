/*
 * Base of every message type: it holds four header fields (gateway API version, protocol name,
 * protocol version, message type) and one static Gson instance that turns messages into JSON and
 * back. The Gson instance sends the base class and the listed subclasses through one shared type
 * adapter. Subclass builders extend ZigBeeMessageBuilder; its build() checks the header fields and
 * then calls the subclass's createMessage() to construct the concrete message.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * All messages in this system derive from {@link ZigBeeMessage}. The purpose of this is
 * to define common header fields that are used to categorize/describe the message and it's
 * purpose.
 */
public abstract class ZigBeeMessage {
    private final String gatewayAPIVersion;
    private final String protocolName;
    private final Integer protocolVersion;
    private final MessageType messageType;
    /**
     * Built once in the static block and shared by all instances and by the static JSON helpers.
     */
    private static final Gson gson;

    static {
        // One adapter instance is registered under the base class and under each listed subclass,
        // so any of these types, whether requested directly or as the base type, is converted by
        // it.
        ZigBeeMessageTypeAdapter typeAdapter = new ZigBeeMessageTypeAdapter();
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ZigBeeMessage.class, typeAdapter);
        builder.registerTypeAdapter(ZCLUnicastMessage.class, typeAdapter);
        builder.registerTypeAdapter(ZCLBroadcastMessage.class, typeAdapter);
        builder.registerTypeAdapter(ZCLMulticastMessage.class, typeAdapter);

        builder.registerTypeAdapter(ZCLResponseMessage.class, typeAdapter);

        builder.registerTypeAdapter(DefaultResponseMessage.class, typeAdapter);

        builder.registerTypeAdapter(ZDOUnicastMessage.class, typeAdapter);
        builder.registerTypeAdapter(ZDOBroadcastMessage.class, typeAdapter);

        builder.registerTypeAdapter(ZDOResponseMessage.class, typeAdapter);

        gson = builder.create();
    }

    protected ZigBeeMessage(String gatewayAPIVersion, String protocolName, Integer protocolVersion, MessageType messageType) {
        this.gatewayAPIVersion = gatewayAPIVersion;
        this.protocolName = protocolName;
        this.protocolVersion = protocolVersion;
        this.messageType = messageType;
    }

    public String getGatewayAPIVersion() {
        return gatewayAPIVersion;
    }

    public String getProtocolName() {
        return protocolName;
    }

    /**
     * Unboxes the stored Integer, so a null value would throw here; the builder never passes null.
     */
    public int getProtocolVersion() {
        return protocolVersion;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String toJson() {
        return gson.toJson(this);
    }

    /**
     * The list is handed to Gson under the raw ArrayList type, so its element type is not passed
     * along.
     */
    public static <M extends ZigBeeMessage> String toJSONArray(List<M> messages) {
        return gson.toJson(messages, ArrayList.class);
    }

    public static List<ZigBeeMessage> fromJSONArray(String json) {
        // Parsing as ZigBeeMessage[] sends each element through the adapter registered for the
        // base class; Arrays.asList returns a fixed-size list backed by that array.
        return Arrays.asList(gson.fromJson(json, ZigBeeMessage[].class));
    }

    public static <M extends ZigBeeMessage> M fromJSON(String json, Class<M> classType) {
        // The class argument chooses which registered adapter Gson applies to the JSON text.
        return gson.fromJson(json, classType);
    }

    @Override
    public int hashCode() {
        int result = 0;
        // result = ((version*19 + name)*19 + protocolVersion)*19 + type; the message type alone
        // goes through Objects.hashCode, which gives 0 for null.
        int prime = 19; // Used to create a reasonably large number
        result = prime * result + getGatewayAPIVersion().hashCode();
        result = prime * result + getProtocolName().hashCode();
        result = prime * result + Integer.hashCode(getProtocolVersion());
        result = prime * result + Objects.hashCode(getMessageType());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Quick check, same instance
        if (o == this) {
            return true;
        }

        // Discard invalid/incompatible classes
        if (!(o instanceof ZigBeeMessage)) {
            return false;
        }

        // Compare this object's states
        ZigBeeMessage other = (ZigBeeMessage) o;
        // Compares the message type by reference, not with equals().
        return getGatewayAPIVersion().equals(other.getGatewayAPIVersion())
                && getProtocolName().equals(other.getProtocolName())
                && getProtocolVersion() == other.getProtocolVersion()
                && getMessageType() == other.getMessageType();
    }

    /**
     * Template for subclass builders: callers set the header fields and then call build(), which
     * validates them and passes control to createMessage().
     */
    protected static abstract class ZigBeeMessageBuilder<T extends ZigBeeMessage> {
        protected String gatewayAPIVersion = null;
        protected String protocolName = null;
        protected Integer protocolVersion = null;
        protected MessageType messageType = null;

        /**
         * Header setters return the builder so calls can be chained.
         */
        public ZigBeeMessageBuilder<T> setGatewayAPIVersion(String gatewayAPIVersion) {
            this.gatewayAPIVersion = gatewayAPIVersion;
            return this;
        }

        public ZigBeeMessageBuilder<T> setProtocolName(String protocolName) {
            this.protocolName = protocolName;
            return this;
        }

        public ZigBeeMessageBuilder<T> setProtocolVersion(int protocolVersion) {
            this.protocolVersion = protocolVersion;
            return this;
        }

        public ZigBeeMessageBuilder<T> setMessageType(MessageType messageType) {
            this.messageType = messageType;
            return this;
        }

        /**
         * Checks the fields in order and throws IllegalStateException for the first missing one,
         * so only one problem is reported even when several fields are missing.
         */
        public T build() {

            // Check required fields
            if (gatewayAPIVersion == null) {
                throw new IllegalStateException("Missing gatewayApiVersion");
            }

            if (protocolName == null) {
                throw new IllegalStateException("Missing protocolName");
            }

            if (protocolVersion == null) {
                throw new IllegalStateException("Missing protocolVersion");
            }

            if (messageType == null) {
                throw new IllegalStateException("Missing message");
            }

            // Reached only with all four header fields set; the subclass then applies its own
            // checks.
            return createMessage();
        }

        protected abstract T createMessage();
    }
}
