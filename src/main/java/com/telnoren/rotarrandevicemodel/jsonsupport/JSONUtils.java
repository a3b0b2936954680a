/*
 * Converts the gateway's hex-string JSON fields into serial types, and turns ZCL and ZDO command
 * dialogues into JSON replies. Each parse method strips "0x", decodes the hex to bytes and, for
 * fixed-width types, checks the byte count against the target type's minimum length before setting
 * it. The record-to-result methods branch on the dialogue status and on whether responses were
 * captured. Captured responses become ZCL or ZDO response messages; otherwise a default response
 * with a true or false status is built. Every reply copies gateway API version, protocol name and
 * protocol version from the originating request, so the request must not be null.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.telnoren.dialogues.DialogueRecord;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.zigbee.ZCLCommandRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZDOCommandRecord;
import com.telnoren.serial.rha.zclmessages.RHAZCLResponseReceived;
import com.telnoren.serial.rha.zdomessages.RHAZDOResponseReceived;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZCLStatusEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.LoggerFactory;

import belrarix.zigbee.ZigBee;

public class JSONUtils {

    /**
     * Rejects null up front. The decoded byte count must equal NodeId's minimum length, and short
     * input is not zero-padded as parseUInt16 does, so a mismatch throws IllegalArgumentException
     * naming the original input.
     */
    public static NodeId parseNodeID(String nodeId) {
        Objects.requireNonNull(nodeId);
        NodeId id = new NodeId();
        String trimmedNodeIdStr = trimHexString(nodeId);
        byte[] nodeIdBytes = SerialUtil.hexStringToMSBByteArray(trimmedNodeIdStr);
        if (nodeIdBytes.length != id.getMinLength()) {
            throw new IllegalArgumentException("Invalid NodeID '" + nodeId + "'. Incorrect Length of " + nodeIdBytes.length);
        }
        id.setValue(nodeIdBytes);
        return id;
    }

    /**
     * Uses the same strip, decode and exact-length check as parseNodeID, but stores the value
     * through setBytes, and the error states the required byte count.
     */
    public static UInt8 parseUInt8(String payload) {
        Objects.requireNonNull(payload);
        UInt8 value = new UInt8();
        String trimmedHexStr = trimHexString(payload);
        byte[] valueBytes = SerialUtil.hexStringToMSBByteArray(trimmedHexStr);
        if (valueBytes.length != value.getMinLength()) {
            String error = String.format("Invalid Hex String '%s'. Incorrect Length of %d. Must Be %d bytes", payload, valueBytes.length, value.getMinLength());
            throw new IllegalArgumentException(error);
        }
        value.setBytes(valueBytes);
        return value;
    }

    public static UInt16 parseUInt16(String payload) {
        Objects.requireNonNull(payload);
        UInt16 value = new UInt16();
        String trimmedHexStr = trimHexString(payload);
        // Left-pads with zeros to four hex digits so short values still pass the length check,
        // e.g. "0x1F" becomes "1F" and then "001F". Longer strings are left untouched and are
        // rejected if they decode to the wrong length.
        while (trimmedHexStr.length() < 4) {
            // Pad Front
            trimmedHexStr = "0" + trimmedHexStr;
        }
        byte[] valueBytes = SerialUtil.hexStringToMSBByteArray(trimmedHexStr);
        if (valueBytes.length != value.getMinLength()) {
            String error = String.format("Invalid Hex String '%s'. Incorrect Length of %d. Must be %d bytes", payload, valueBytes.length, value.getMinLength());
            throw new IllegalArgumentException(error);
        }
        value.setBytes(valueBytes);
        return value;
    }

    /**
     * No padding is applied here, so the input must already decode to exactly Bitmap8's minimum
     * length.
     */
    public static Bitmap8 parseBitmap8(String payload) {
        Objects.requireNonNull(payload);
        Bitmap8 value = new Bitmap8();
        String trimmedHexStr = trimHexString(payload);
        byte[] valueBytes = SerialUtil.hexStringToMSBByteArray(trimmedHexStr);
        if (valueBytes.length != value.getMinLength()) {
            String error = String.format("Invalid Hex String '%s'. Incorrect Length of %d. Must be %d bytes", payload, valueBytes.length, value.getMinLength());
            throw new IllegalArgumentException(error);
        }
        value.setValue(valueBytes);
        return value;
    }

    /**
     * Unlike parseUInt16 there is no zero padding, so the hex must already cover the full cluster
     * ID width or IllegalArgumentException is thrown.
     */
    public static ClusterID parseClusterID(String payload) {
        Objects.requireNonNull(payload);
        ClusterID clusterID = new ClusterID();
        String trimmedHexStr = trimHexString(payload);
        byte[] clusterIDBytes = SerialUtil.hexStringToMSBByteArray(trimmedHexStr);
        if (clusterIDBytes.length != clusterID.getMinLength()) {
            String error = String.format("Invalid Hex String '%s'. Incorrect Length of %d. Must be %d bytes", payload, clusterIDBytes.length, clusterID.getMinLength());
            throw new IllegalArgumentException(error);
        }
        clusterID.setBytes(clusterIDBytes);
        return clusterID;
    }

    /**
     * Uses the LSB conversion rather than the MSB one used by the other parsers. It applies no
     * length check, so a payload of any size is accepted.
     */
    public static OctetString parseOctetString(String payload) {
        Objects.requireNonNull(payload);
        byte[] bytes = SerialUtil.hexStringToLSBByteArray(trimHexString(payload));
        OctetString octetPayload = new OctetString();
        octetPayload.setValue(bytes);
        return octetPayload;
    }

    /**
     * The decoded bytes must match ZCLStatusEnum's minimum length exactly, or
     * IllegalArgumentException is thrown with the original input in the message.
     */
    public static ZCLStatusEnum parseZCLStatusEnum(String payload) {
        Objects.requireNonNull(payload);
        ZCLStatusEnum zclStatusEnum = new ZCLStatusEnum();
        String trimmedHexStr = trimHexString(payload);
        byte[] b = SerialUtil.hexStringToMSBByteArray(trimmedHexStr);
        if (b.length != zclStatusEnum.getMinLength()) {
            throw new IllegalArgumentException(String.format("Invalid Hex String '%s'. Incorrect Length of %d. Must be %d bytes", payload, b.length, zclStatusEnum.getMinLength()));
        }
        zclStatusEnum.setBytes(b);
        return zclStatusEnum;
    }

    /**
     * Parses the hex as an int and keeps only the low eight bits, so oversized input wraps:
     * "0x1FF" gives 511, masked to 255, then cast to byte -1. Non-hex text surfaces as
     * IllegalStateException wrapping the NumberFormatException, not as the
     * IllegalArgumentException the other parsers throw.
     */
    public static Byte parseByte(String hexStr) {
        Objects.requireNonNull(hexStr);
        String trimmedHexStr = trimHexString(hexStr);
        try {
            Integer val = Integer.parseInt(trimmedHexStr, 16);
            return (byte) (val & 0xFF);
        } catch (NumberFormatException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Removes every lowercase "0x" occurrence anywhere in the string, not only a leading prefix.
     * An uppercase "0X" is kept and passed on to the hex converter.
     */
    private static String trimHexString(String hexStr) {
        return hexStr.replace("0x", "");
    }

    /**
     * Builds the reply for a ZCL dialogue from its last discovered response only. On success with
     * a response, a Default Response command ID selects the default-response builder and any other
     * ID selects the full ZCL response builder; the result is one message's JSON. Without a
     * response, or on any non-success status, a default response carrying true or false is
     * returned inside a one-element JSON array.
     */
    public static String zclCommandRecordToFunctionResult(ZCLCommandRecord zclCommandRecord, ZigBeeMessage request) {
        if (zclCommandRecord.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
            if (zclCommandRecord.getLastDiscoveredResponse().isPresent()) {
                RHAZCLResponseReceived response = zclCommandRecord.getLastDiscoveredResponse().get();
                ZigBeeMessage.ZigBeeMessageBuilder builder;
                // The command ID is compared with the general Default Response command's ID,
                // obtained as a Short.
                if (response.getCommandID().getValue() == ZigBee.ZCLGeneralCommand.DEFAULT_RESPONSE.getID(Short.class)) {
                    builder = createZCLDefaultResponseBuilder(response);
                } else {
                    builder = createZCLResponseBuilder(response);
                }
                // These setters are declared on ZigBeeMessageBuilder, so they apply whichever
                // builder was chosen above.
                builder.setGatewayAPIVersion(request.getGatewayAPIVersion());
                builder.setProtocolName(request.getProtocolName());
                builder.setProtocolVersion(request.getProtocolVersion());
                return builder.build().toJson();
            } else {
                String defaultResponseStr = createDefaultResponseMessage(true, request);
                return defaultResponseMessageToJSONArray(defaultResponseStr);
            }
        } else {
            String defaultResponseStr = createDefaultResponseMessage(false, request);
            return defaultResponseMessageToJSONArray(defaultResponseStr);
        }
    }

    /**
     * Works like zclCommandRecordToFunctionResult but converts every response in the record, in
     * iteration order, each with its own builder, and always returns a JSON array. An empty
     * response list on success falls back to a true default response.
     */
    public static String finishedZCLCommandRecordToFunctionResult(ZCLCommandRecord zclCommandRecord, ZigBeeMessage request) {
        if (zclCommandRecord.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
            if (!zclCommandRecord.getResponses().isEmpty()) {
                List<ZigBeeMessage> messages = new ArrayList<>(zclCommandRecord.getResponses().size());
                zclCommandRecord.getResponses().forEach(response -> {
                    ZigBeeMessage.ZigBeeMessageBuilder builder;
                    if (response.getCommandID().getValue() == ZigBee.ZCLGeneralCommand.DEFAULT_RESPONSE.getID(Short.class)) {
                        builder = createZCLDefaultResponseBuilder(response);
                    } else {
                        builder = createZCLResponseBuilder(response);
                    }
                    builder.setGatewayAPIVersion(request.getGatewayAPIVersion());
                    builder.setProtocolName(request.getProtocolName());
                    builder.setProtocolVersion(request.getProtocolVersion());
                    messages.add(builder.build());
                });
                return ZigBeeMessage.toJSONArray(messages);
            } else {
                String defaultResponseStr = createDefaultResponseMessage(true, request);
                return defaultResponseMessageToJSONArray(defaultResponseStr);
            }
        } else {
            String defaultResponseStr = createDefaultResponseMessage(false, request);
            return defaultResponseMessageToJSONArray(defaultResponseStr);
        }
    }

    /**
     * A ZCL Default Response payload holds the command ID followed by a status byte, so only a
     * two-byte payload is read, with index 1 taken as the status. Any other length is logged as a
     * warning showing the payload and the whole frame in hex, and the builder is returned with no
     * status set.
     */
    private static DefaultResponseMessage.DefaultResponseMessageBuilder createZCLDefaultResponseBuilder(RHAZCLResponseReceived response) {
        DefaultResponseMessage.DefaultResponseMessageBuilder builder = new DefaultResponseMessage.DefaultResponseMessageBuilder();
        byte[] payloadBytes = response.getPayload().getValue();
        if (payloadBytes.length == 2) {
            builder.setStatus(payloadBytes[1]);
        } else {
            LoggerFactory.getLogger(JSONUtils.class).warn("Unable To Parse ZCL Payload '{}' From frame '{}'", SerialUtil.toHexString(payloadBytes), SerialUtil.toHexString(response.getBytes()));
        }
        return builder;
    }

    /**
     * Copies every addressing and ZCL header field plus the payload from the received frame.
     * Request metadata is added by the callers.
     */
    public static ZCLResponseMessage.ZCLResponseMessageBuilder createZCLResponseBuilder(RHAZCLResponseReceived response) {
        ZCLResponseMessage.ZCLResponseMessageBuilder builder = new ZCLResponseMessage.ZCLResponseMessageBuilder();
        builder.setSourceNodeID(response.getSourceNodeID());
        builder.setSourceEndpointID(response.getSourceEndpoint());
        builder.setLocalEndpointID(response.getLocalEndpoint());
        builder.setClusterID(response.getClusterID());
        builder.setEncryptionLevel(response.getEncryptionLevel());
        builder.setFrameControl(response.getFrameControl());
        builder.setManufacturerCode(response.getManufacturerCode());
        builder.setTransactionSequenceNumber(response.getTransactionSequenceNumber());
        builder.setCommandID(response.getCommandID());
        builder.setPayload(response.getPayload());
        return builder;
    }

    /**
     * ZDO counterpart: marks the message as ZDO_RESPONSE and maps sender node, sequence number,
     * ZDO command ID and payload from the last discovered response. Unlike the ZCL variants, the
     * default-response fallbacks return the plain JSON object rather than an array.
     */
    public static String zdoCommandRecordToFunctionResult(ZDOCommandRecord zdoCommandRecord, ZigBeeMessage request) {
        if (zdoCommandRecord.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
            if (zdoCommandRecord.getLastDiscoveredResponse().isPresent()) {
                ZDOResponseMessage.ZDOResponseMessageBuilder builder = new ZDOResponseMessage.ZDOResponseMessageBuilder();
                builder.setGatewayAPIVersion(request.getGatewayAPIVersion());
                builder.setProtocolName(request.getProtocolName());
                builder.setProtocolVersion(request.getProtocolVersion());
                builder.setMessageType(MessageType.ZDO_RESPONSE);
                RHAZDOResponseReceived response = zdoCommandRecord.getLastDiscoveredResponse().get();
                builder.setSourceNodeID(response.getSenderNodeID());
                builder.setTransactionSequenceNumber(response.getTransactionSequenceNumber());
                builder.setCommandID(response.getZDOCommandID());
                builder.setPayload(response.getPayload());
                return builder.build().toJson();
            } else {
                return createDefaultResponseMessage(true, request);
            }
        } else {
            return createDefaultResponseMessage(false, request);
        }
    }

    /**
     * Checks for a response before checking status, so a captured response is returned even when
     * the dialogue did not end in SUCCESS. The status only decides the default response's flag
     * when nothing was captured.
     */
    public static String zdoBroadcastCommandRecordToFunctionResult(ZDOCommandRecord zdoCommandRecord, ZigBeeMessage request) {
        if (zdoCommandRecord.getLastDiscoveredResponse().isPresent()) {
            ZDOResponseMessage.ZDOResponseMessageBuilder builder = new ZDOResponseMessage.ZDOResponseMessageBuilder();
            builder.setGatewayAPIVersion(request.getGatewayAPIVersion());
            builder.setProtocolName(request.getProtocolName());
            builder.setProtocolVersion(request.getProtocolVersion());
            builder.setMessageType(MessageType.ZDO_RESPONSE);
            RHAZDOResponseReceived response = zdoCommandRecord.getLastDiscoveredResponse().get();
            builder.setSourceNodeID(response.getSenderNodeID());
            builder.setTransactionSequenceNumber(response.getTransactionSequenceNumber());
            builder.setCommandID(response.getZDOCommandID());
            builder.setPayload(response.getPayload());
            return builder.build().toJson();
        } else {
            if (zdoCommandRecord.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
                return createDefaultResponseMessage(true, request);
            } else {
                return createDefaultResponseMessage(false, request);
            }
        }
    }

    /**
     * Builds one ZDOResponseMessage per response from a single shared builder. The request fields
     * are set once, and each iteration overwrites the four per-response fields before calling
     * build(). The messages are returned as a JSON array, while the fallbacks return a plain
     * default-response object.
     */
    public static String finishedZDORecordToFunctionResult(ZDOCommandRecord zdoCommandRecord, ZigBeeMessage request) {
        if (zdoCommandRecord.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
            if (!zdoCommandRecord.getResponses().isEmpty()) {
                ZDOResponseMessage.ZDOResponseMessageBuilder tempBuilder = new ZDOResponseMessage.ZDOResponseMessageBuilder();
                tempBuilder.setGatewayAPIVersion(request.getGatewayAPIVersion());
                tempBuilder.setProtocolName(request.getProtocolName());
                tempBuilder.setProtocolVersion(request.getProtocolVersion());
                List<ZDOResponseMessage> messages = new ArrayList<>(zdoCommandRecord.getResponses().size());
                zdoCommandRecord.getResponses().forEach(response -> {
                    tempBuilder.setSourceNodeID(response.getSenderNodeID());
                    tempBuilder.setTransactionSequenceNumber(response.getTransactionSequenceNumber());
                    tempBuilder.setCommandID(response.getZDOCommandID());
                    tempBuilder.setPayload(response.getPayload());
                    messages.add(tempBuilder.build());
                });
                return ZigBeeMessage.toJSONArray(messages);
            } else {
                return createDefaultResponseMessage(true, request);
            }
        } else {
            return createDefaultResponseMessage(false, request);
        }
    }

    /**
     * Strips "0x", upper-cases the remaining hex, then re-adds a lowercase prefix and the role.
     * For example, "0x000a" with isServer true gives "0x000A Server". A null input throws
     * NullPointerException.
     */
    public static String getDefaultClusterPropertyName(String clusterIdHexStr, boolean isServer) {
        clusterIdHexStr = clusterIdHexStr.replaceAll("0x", "");
        return String.format("0x%s %s", clusterIdHexStr.toUpperCase(), isServer ? "Server" : "Client");
    }

    /**
     * Shared fallback: only the request metadata and the boolean status are set before the message
     * is serialized to a JSON string.
     */
    private static String createDefaultResponseMessage(boolean success, ZigBeeMessage request) {
        DefaultResponseMessage.DefaultResponseMessageBuilder builder = new DefaultResponseMessage.DefaultResponseMessageBuilder();
        builder.setGatewayAPIVersion(request.getGatewayAPIVersion());
        builder.setProtocolName(request.getProtocolName());
        builder.setProtocolVersion(request.getProtocolVersion());
        builder.setStatus(success);
        return builder.build().toJson();
    }

    /**
     * Parses the default-response JSON back into a ZigBeeMessage because toJSONArray takes message
     * objects, then serializes a single-element list.
     */
    private static String defaultResponseMessageToJSONArray(String defaultResponseMessage) {
        ZigBeeMessage defaultMessage = ZigBeeMessage.fromJSON(defaultResponseMessage, ZigBeeMessage.class);
        List<ZigBeeMessage> defaultMessageList = new ArrayList<>(1);
        defaultMessageList.add(defaultMessage);
        return ZigBeeMessage.toJSONArray(defaultMessageList);
    }
}
