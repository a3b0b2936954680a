package com.telnoren.rotarrandevicemodel.jsonsupport;

import java.util.Optional;

/**
 * Enum to represent all possible {@link String} value types of "messageType" within a JSON {@link ZigBeeMessage}.
 *
 */
public enum MessageType {
    ZCL_UNICAST,
    ZCL_MULTICAST,
    ZCL_BROADCAST,
    ZCL_RESPONSE,
    ZCL_PASSTHROUGH,
    DEFAULT_RESPONSE,
    ZDO_UNICAST,
    ZDO_BROADCAST,
    ZDO_RESPONSE;

    /**
     * Lookup ignores case, and an unknown name gives an empty Optional. A null argument throws
     * NullPointerException.
     */
    public static Optional<MessageType> get(String messageTypeString) {
        try {
            return Optional.of(MessageType.valueOf(messageTypeString.toUpperCase()));
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    /**
     * Lower-case output still round-trips through get, because get upper-cases its input.
     */
    @Override
    public String toString() {
        return this.name().toLowerCase();
    }
}
