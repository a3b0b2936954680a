package com.telnoren.gatewayapi;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Represents a ZigBee message frame data structure
 *
 */
public class ZigBeeFrame {
    private final byte primaryHeader;
    private final byte secondaryHeader;
    private final List<Byte> payload;
    private final LocalDateTime timeStamp;
    private final byte frameSequence;

    /**
     * Create a ZigbeeFrame
     *
     * @param primaryHeader   byte representing the primary header of the zigbee message
     * @param secondaryHeader byte representing the secondary header of the zigbee message
     * @param payload         byte list representing the payload of the zigbee message
     * @param frameSequence   byte representing the frame sequence number of the zigbee message
     */
    public ZigBeeFrame(byte primaryHeader, byte secondaryHeader, List<Byte> payload, byte frameSequence) {
        // The timestamp is the moment of construction, taken from the system clock in the default
        // time zone.
        this(primaryHeader, secondaryHeader, payload, LocalDateTime.now(), frameSequence);
    }

    /**
     * Create a ZigbeeFrame
     *
     * @param primaryHeader   byte representing the primary header of the zigbee message
     * @param secondaryHeader byte representing the secondary header of the zigbee message
     * @param payload         byte array representing the payload of the zigbee message
     * @param frameSequence   byte representing the frame sequence number of the zigbee message
     */
    public ZigBeeFrame(byte primaryHeader, byte secondaryHeader, byte[] payload, byte frameSequence) {
        // The array is copied into a new list, so later changes to the array do not reach the
        // frame. A null array throws NullPointerException.
        this(primaryHeader, secondaryHeader, createList(payload), frameSequence);
    }

    /**
     * Create a ZigbeeFrame
     *
     * @param primaryHeader   byte representing the primary header of the zigbee message
     * @param secondaryHeader byte representing the secondary header of the zigbee message
     * @param payload         list of bytes representing the payload of the zigbee message
     * @param timeStamp       LocalDateTime for the time of the message
     * @param frameSequence   byte representing the frame sequence number of the zigbee message
     */
    public ZigBeeFrame(byte primaryHeader, byte secondaryHeader, List<Byte> payload, LocalDateTime timeStamp, byte frameSequence) {
        Objects.requireNonNull(primaryHeader);
        Objects.requireNonNull(secondaryHeader);
        // payload and timeStamp must not be null; either one throws NullPointerException.
        Objects.requireNonNull(payload);
        Objects.requireNonNull(timeStamp);
        Objects.requireNonNull(frameSequence);
        this.primaryHeader = primaryHeader;
        this.secondaryHeader = secondaryHeader;
        // The list is kept, not copied. A caller that later changes it changes this frame's
        // payload, and null elements are accepted here.
        this.payload = payload;
        this.timeStamp = timeStamp;
        this.frameSequence = frameSequence;
    }

    /**
     * Method to help with array of bytes to list of bytes creation.
     *
     * @param payload the array of bytes
     * @return array of bytes translated into a list of bytes.
     */
    private static List<Byte> createList(byte[] payload) {
        List<Byte> payloadList = new ArrayList<>(payload.length);
        for (byte b : payload) {
            payloadList.add(b);
        }
        return payloadList;
    }

    /**
     * Get the primary header that represents the protocol for a message sequence.
     *
     * @return the byte value to identify the specific protocol
     */
    public byte getPrimaryHeader() {
        return primaryHeader;
    }

    /**
     * Get the secondary header that represents the secondary protocol definitions for a message sequence.
     *
     * @return the byte value to identify the first 128 protocol secondary header definitions
     */
    public byte getSecondaryHeader() {
        return secondaryHeader;
    }

    /**
     * Get the payload data for this message.
     *
     * @return unmodifiable list of bytes which make up the payload
     */
    public List<Byte> getPayload() {
        // This is a read-only view, not a copy, so it still reflects changes made through the
        // caller's list.
        return Collections.unmodifiableList(payload);
    }

    /**
     * Get the payload data for this message.
     *
     * @return array of bytes which make up the payload
     */
    public byte[] getRawPayload() {
        // A fresh array is built on every call. A null element in the list throws
        // NullPointerException when unboxed.
        byte[] rawPayload = new byte[payload.size()];
        for (int i = 0; i < payload.size(); i++) {
            rawPayload[i] = payload.get(i);
        }
        return rawPayload;
    }

    /**
     * Get the time for when the serial frame was received.
     *
     * @return the timestamp identifying when the frame was received
     */
    public LocalDateTime getTimeStamp() {
        return timeStamp;
    }

    /**
     * An 8 bit frame sequence number that ID's a frame sequence.
     *
     * @return the frame sequence number
     */
    public byte getFrameSequence() {
        return frameSequence;
    }

    /**
     * Return a string representation of a ZigBeeFrame.
     *
     * @return a string representation of the ZigBeeFrame
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For a negative byte, %02X prints the unsigned value, so -1 prints 0xFF.
        sb.append("PH: ").append(String.format("0x%02X", primaryHeader)).append(" ");
        sb.append("SH: ").append(String.format("0x%02X", secondaryHeader)).append(" ");
        sb.append("Payload: ");

        if (payload.isEmpty()) {
            sb.append("No Payload");
        } else {
            sb.append("0x");
            // Payload bytes print as lowercase hex with no separators, so bytes 1 and -86 give
            // 0x01aa. frameSequence and timeStamp are not printed, and the string ends with a
            // newline.
            for (Byte b : payload) {
                sb.append(String.format("%02x", b));
            }
        }
        sb.append("\n");

        return sb.toString();
    }
}
