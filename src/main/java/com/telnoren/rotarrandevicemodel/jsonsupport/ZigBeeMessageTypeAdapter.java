/*
 * Converts ZigBee message objects to and from a JSON envelope with Gson. The envelope holds four
 * header fields and a nested "message" object whose values are hex strings. write emits the
 * header, then hands the nested object to a per-type writer chosen by the message type. read first
 * collects the header fields and the nested fields as raw strings. Once the whole object is
 * consumed, it passes the nested fields to the matching parse method, which fills a builder; read
 * then applies the header fields to that builder and builds the message. Every key a per-type
 * writer emits is handled by the parse method for the same type, so a written message can be read
 * back.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import belrarix.utilities.SerialUtil;
import com.telnoren.rotarrandevicemodel.jsonsupport.DefaultResponseMessage.DefaultResponseMessageBuilder;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLBroadcastMessage.ZCLBroadcastMessageBuilder;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLMulticastMessage.ZCLMulticastMessageBuilder;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLResponseMessage.ZCLResponseMessageBuilder;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLUnicastMessage.ZCLUnicastMessageBuilder;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZDOBroadcastMessage.ZDOBroadcastMessageBuilder;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZDOResponseMessage.ZDOResponseMessageBuilder;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZDOUnicastMessage.ZDOUnicastMessageBuilder;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZigBeeMessage.ZigBeeMessageBuilder;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.UInt8;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logger is the only instance field; write and read keep all working state in locals, so
 * nothing carries over between calls.
 */
public class ZigBeeMessageTypeAdapter extends TypeAdapter<ZigBeeMessage> {

    private final Logger LOG = LoggerFactory.getLogger(ZigBeeMessageTypeAdapter.class);

    /**
     * These key names are shared by write and read and make up the wire format. Changing one
     * changes both directions at once, and JSON already written with the old name would then land
     * in the unknown-key branches.
     */
    public static final String GAPI_VERSION_KEY = "gatewayApiVersion";
    public static final String PROTOCOL_NAME_KEY = "protocolName";
    public static final String PROTOCOL_VERSION_KEY = "protocolVersion";
    public static final String MESSAGE_TYPE_KEY = "messageType";
    public static final String MESSAGE_KEY = "message";
    public static final String NODE_ID_KEY = "nodeId";
    public static final String ENDPOINT_ID_KEY = "endpointId";
    public static final String LOCAL_ENDPOINT_KEY = "localEndpoint";
    public static final String CLUSTER_ID_KEY = "clusterId";
    public static final String RESPONSE_OPTIONS_KEY = "responseOptions";
    public static final String ENCRYPTION_LEVEL_KEY = "encryption";
    public static final String FRAME_CONTROL_KEY = "frameControl";
    public static final String MANUFACTURER_CODE_KEY = "manufacturerCode";
    /**
     * This one key serves getTransactionNum for ZCL unicast and getTransactionSequenceNumber for
     * the other types on write, and setTransactionSequenceNumber for every type on read.
     */
    public static final String TRANSACTION_NUMBER_KEY = "transactionNum";
    public static final String COMMAND_ID_KEY = "commandId";
    public static final String PAYLOAD_KEY = "payload";
    public static final String BROADCAST_ADDRESS_KEY = "broadcastAddress";
    public static final String RADIUS_KEY = "radius";
    public static final String GROUP_ID_KEY = "groupId";
    public static final String NON_MEMBER_RADIUS_KEY = "nonMemberRadius";
    public static final String SOURCE_NODE_ID_KEY = "sourceNode";
    public static final String SOURCE_ENDPOINT_ID_KEY = "sourceEndpoint";
    public static final String STATUS_KEY = "status";

    @Override
    public void write(JsonWriter writer, ZigBeeMessage message) throws IOException{
        writer.beginObject();
        writer.name(GAPI_VERSION_KEY).value(message.getGatewayAPIVersion());
        writer.name(PROTOCOL_NAME_KEY).value(message.getProtocolName());
        writer.name(PROTOCOL_VERSION_KEY).value(message.getProtocolVersion());
        // The type is written with toString and read back through MessageType.get, so those two
        // must agree for a message to round-trip.
        writer.name(MESSAGE_TYPE_KEY).value(message.getMessageType().toString());
        writer.name(MESSAGE_KEY);
        switch (message.getMessageType()) {
            case ZCL_UNICAST:
                writeZCLUnicastMessage(writer, (ZCLUnicastMessage) message);
                break;
            case ZCL_BROADCAST:
                writeZCLBroadcastMessage(writer, (ZCLBroadcastMessage) message);
                break;
            case ZCL_MULTICAST:
                writeZCLMulticastMessage(writer, (ZCLMulticastMessage) message);
                break;
            case ZCL_RESPONSE:
            // Passthrough shares the response layout, so a passthrough message must be a
            // ZCLResponseMessage instance or the cast throws ClassCastException.
            case ZCL_PASSTHROUGH:
                writeZCLResponseMessage(writer, (ZCLResponseMessage) message);
                break;
            case DEFAULT_RESPONSE:
                writeZCLDefaultResponseMessage(writer, (DefaultResponseMessage) message);
                break;
            case ZDO_UNICAST:
                writeZDOUnicastMessage(writer, (ZDOUnicastMessage) message);
                break;
            case ZDO_BROADCAST:
                writeZDOBroadcastMessage(writer, (ZDOBroadcastMessage) message);
                break;
            case ZDO_RESPONSE:
                writeZDOResponsMessage(writer, (ZDOResponseMessage) message);
                break;
            default:
                break;
        }
        writer.endObject();
    }

    /**
     * Writes a ZCL unicast, which is addressed by node and endpoint and carries an encryption
     * level but no radius. Its transaction number comes from getTransactionNum rather than
     * getTransactionSequenceNumber.
     */
    private void writeZCLUnicastMessage(JsonWriter writer, ZCLUnicastMessage message) throws IOException {
        writer.beginObject();
        writer.name(NODE_ID_KEY).value(toHexString(message.getNodeID()));
        writer.name(ENDPOINT_ID_KEY).value(toHexString(message.getEndpointID()));
        writer.name(LOCAL_ENDPOINT_KEY).value(toHexString(message.getLocalEndpointID()));
        writer.name(CLUSTER_ID_KEY).value(toHexString(message.getClusterID()));
        writer.name(RESPONSE_OPTIONS_KEY).value(toHexString(message.getResponseOptions()));
        writer.name(ENCRYPTION_LEVEL_KEY).value(toHexString(message.getEncryptionLevel()));
        writer.name(FRAME_CONTROL_KEY).value(toHexString(message.getFrameControl()));
        writer.name(MANUFACTURER_CODE_KEY).value(toHexString(message.getManufacturerCode()));
        writer.name(TRANSACTION_NUMBER_KEY).value(toHexString(message.getTransactionNum()));
        writer.name(COMMAND_ID_KEY).value(toHexString(message.getCommandID()));
        // The payload goes through the byte[] overload, so an empty payload is written as ""
        // rather than "0x".
        writer.name(PAYLOAD_KEY).value(toHexString(message.getPayload().getValue()));
        writer.endObject();
    }

    private void writeZCLBroadcastMessage(JsonWriter writer, ZCLBroadcastMessage message) throws IOException {
        writer.beginObject();
        // Only the first byte of the broadcast address is written
        UInt8 broadcastAddress = new UInt8();
        // Only index 0 of the address array is read, so an empty array throws
        // ArrayIndexOutOfBoundsException. Wrapping that single byte in a UInt8 lets the typed
        // toHexString overload format it as a one-byte value.
        broadcastAddress.setBytes(new byte[]{message.getBroadcastAddress().getValue()[0]});
        writer.name(BROADCAST_ADDRESS_KEY).value(toHexString(broadcastAddress));
        writer.name(ENDPOINT_ID_KEY).value(toHexString(message.getEndpointID()));
        writer.name(LOCAL_ENDPOINT_KEY).value(toHexString(message.getLocalEndpointID()));
        writer.name(CLUSTER_ID_KEY).value(toHexString(message.getClusterID()));
        writer.name(RADIUS_KEY).value(toHexString(message.getRadius()));
        writer.name(RESPONSE_OPTIONS_KEY).value(toHexString(message.getResponseOptions()));
        writer.name(FRAME_CONTROL_KEY).value(toHexString(message.getFrameControl()));
        writer.name(MANUFACTURER_CODE_KEY).value(toHexString(message.getManufacturerCode()));
        writer.name(TRANSACTION_NUMBER_KEY).value(toHexString(message.getTransactionSequenceNumber()));
        writer.name(COMMAND_ID_KEY).value(toHexString(message.getCommandID()));
        writer.name(PAYLOAD_KEY).value(toHexString(message.getPayload().getValue()));
        writer.endObject();
    }

    /**
     * Writes a ZCL multicast, which is addressed by group instead of node and endpoint. It carries
     * both a radius and a non-member radius but no encryption level.
     */
    private void writeZCLMulticastMessage(JsonWriter writer, ZCLMulticastMessage message) throws IOException {
        writer.beginObject();
        writer.name(GROUP_ID_KEY).value(toHexString(message.getGroupID()));
        writer.name(LOCAL_ENDPOINT_KEY).value(toHexString(message.getLocalEndpointID()));
        writer.name(CLUSTER_ID_KEY).value(toHexString(message.getClusterID()));
        writer.name(RADIUS_KEY).value(toHexString(message.getRadius()));
        writer.name(NON_MEMBER_RADIUS_KEY).value(toHexString(message.getNonMemberRadius()));
        writer.name(RESPONSE_OPTIONS_KEY).value(toHexString(message.getResponseOptions()));
        writer.name(FRAME_CONTROL_KEY).value(toHexString(message.getFrameControl()));
        writer.name(MANUFACTURER_CODE_KEY).value(toHexString(message.getManufacturerCode()));
        writer.name(TRANSACTION_NUMBER_KEY).value(toHexString(message.getTransactionSequenceNumber()));
        writer.name(COMMAND_ID_KEY).value(toHexString(message.getCommandID()));
        writer.name(PAYLOAD_KEY).value(toHexString(message.getPayload().getValue()));
        writer.endObject();
    }

    /**
     * Writes a ZCL response or passthrough, which is identified by its source node and source
     * endpoint instead of a destination.
     */
    private void writeZCLResponseMessage(JsonWriter writer, ZCLResponseMessage message) throws IOException {
        writer.beginObject();
        writer.name(SOURCE_NODE_ID_KEY).value(toHexString(message.getSourceNodeID()));
        writer.name(SOURCE_ENDPOINT_ID_KEY).value(toHexString(message.getSourceEndpointID()));
        writer.name(LOCAL_ENDPOINT_KEY).value(toHexString(message.getLocalEndpointID()));
        writer.name(CLUSTER_ID_KEY).value(toHexString(message.getClusterID()));
        writer.name(ENCRYPTION_LEVEL_KEY).value(toHexString(message.getEncryptionLevel()));
        writer.name(FRAME_CONTROL_KEY).value(toHexString(message.getFrameControl()));
        writer.name(MANUFACTURER_CODE_KEY).value(toHexString(message.getManufacturerCode()));
        writer.name(TRANSACTION_NUMBER_KEY).value(toHexString(message.getTransactionSequenceNumber()));
        writer.name(COMMAND_ID_KEY).value(toHexString(message.getCommandID()));
        writer.name(PAYLOAD_KEY).value(toHexString(message.getPayload().getValue()));
        writer.endObject();
    }

    private void writeZCLDefaultResponseMessage(JsonWriter writer, DefaultResponseMessage message)
        throws IOException {
        writer.beginObject();
        // The status is narrowed to a byte and formatted by the byte overload. For example, a
        // status byte of -127 becomes "0x81" and 5 becomes "0x05".
        writer.name(STATUS_KEY).value(toHexString(message.getStatus().byteValue()));

        // Each source field is written only when its Optional holds a value; an absent one is left
        // out of the JSON entirely. On read, parseZCLDefaultResponse then never calls that setter.
        if(message.getSourceEndpointId().isPresent()) {
            writer.name(SOURCE_ENDPOINT_ID_KEY).value(toHexString(message.getSourceEndpointId().get()));
        }
        if(message.getSourceNodeId().isPresent()) {
            writer.name(SOURCE_NODE_ID_KEY).value(toHexString(message.getSourceNodeId().get()));
        }
        writer.endObject();
    }

    /**
     * Writes a ZDO unicast, which has only a node address, response options, transaction, command
     * and payload; it has no cluster, endpoint or ZCL frame fields.
     */
    private void writeZDOUnicastMessage(JsonWriter writer, ZDOUnicastMessage message)
        throws IOException {
        writer.beginObject();
        writer.name(NODE_ID_KEY).value(toHexString(message.getNodeID()));
        writer.name(RESPONSE_OPTIONS_KEY).value(toHexString(message.getResponseOptions()));
        writer.name(TRANSACTION_NUMBER_KEY).value(toHexString(message.getTransactionSequenceNumber()));
        writer.name(COMMAND_ID_KEY).value(toHexString(message.getCommandID()));
        writer.name(PAYLOAD_KEY).value(toHexString(message.getPayload().getValue()));
        writer.endObject();
    }

    private void writeZDOBroadcastMessage(JsonWriter writer, ZDOBroadcastMessage message)
        throws IOException {
        writer.beginObject();
        // Unlike the ZCL broadcast writer, this writes the full broadcast address value, not just
        // its first byte.
        writer.name(BROADCAST_ADDRESS_KEY).value(toHexString(message.getBroadcastAddress()));
        writer.name(RADIUS_KEY).value(toHexString(message.getRadius()));
        writer.name(RESPONSE_OPTIONS_KEY).value(toHexString(message.getResponseOptions()));
        writer.name(TRANSACTION_NUMBER_KEY).value(toHexString(message.getTransactionSequenceNumber()));
        writer.name(COMMAND_ID_KEY).value(toHexString(message.getCommandID()));
        writer.name(PAYLOAD_KEY).value(toHexString(message.getPayload().getValue()));
        writer.endObject();
    }

    /**
     * Writes a ZDO response, which is identified only by its source node, followed by transaction,
     * command and payload.
     */
    private void writeZDOResponsMessage(JsonWriter writer, ZDOResponseMessage message)
        throws IOException {
        writer.beginObject();
        writer.name(SOURCE_NODE_ID_KEY).value(toHexString(message.getSourceNodeID()));
        writer.name(TRANSACTION_NUMBER_KEY).value(toHexString(message.getTransactionSequenceNumber()));
        writer.name(COMMAND_ID_KEY).value(toHexString(message.getCommandID()));
        writer.name(PAYLOAD_KEY).value(toHexString(message.getPayload().getValue()));
        writer.endObject();
    }

    /**
     * This method essentially mirrors the method from SerialUtil with a subtle change in that it
     * starts with a '0x'.
     */
    protected static final String toHexString(final AZigBeeType type) {
        // The spaces SerialUtil leaves between bytes are stripped, so "0x" is followed directly by
        // an unbroken run of hex digits.
        return "0x" + SerialUtil.toHexString(type.getBytes(), false, true).replace(" ", "");
    }

    /**
     * Formats the same way as the AZigBeeType overload; which overload runs is decided by the
     * argument's static type at compile time.
     */
    protected static final String toHexString(final ASerialType type) {
        return "0x" + SerialUtil.toHexString(type.getBytes(), false, true).replace(" ", "");
    }

    protected static final String toHexString(final byte[] ba) {
        // An empty array gives "" with no "0x" prefix, so an empty payload is serialized as an
        // empty string.
        if(ba.length == 0) {
            return "";
        }
        // The third SerialUtil argument is false here but true in the two typed overloads, so raw
        // byte arrays are formatted with a different option.
        return "0x" + SerialUtil.toHexString(ba, false, false).replace(" ", "");
    }

    protected static final String toHexString(final byte val) {
        // For a negative byte, Formatter adds 256 before applying %X, so the result always has two
        // digits. For example, (byte) -1 gives "0xFF".
        return String.format("0x%02X", val);
    }

    @Override
    public ZigBeeMessage read(JsonReader reader) throws IOException{
        reader.beginObject();
        // Header fields missing from the input keep "n/a". For messageType, that value makes
        // MessageType.get come back empty unless "n/a" is a recognised type.
        String gatewayAPIVersion = "n/a";
        String protocolName = "n/a";
        String protocolVersion = "n/a";
        String messageType = "n/a";
        Map<String, String> messageMap = new HashMap<>();
        // The fields may arrive in any order. Because the nested message is buffered in a map, the
        // type-specific parsing waits until the whole object, including messageType, has been
        // read.
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch(name) {
                case GAPI_VERSION_KEY:
                    gatewayAPIVersion = reader.nextString();
                    break;
                case PROTOCOL_NAME_KEY:
                    protocolName = reader.nextString();
                    break;
                case PROTOCOL_VERSION_KEY:
                    protocolVersion = reader.nextString();
                    break;
                case MESSAGE_TYPE_KEY:
                    messageType = reader.nextString();
                    break;
                case MESSAGE_KEY:
                    reader.beginObject();
                    while(reader.hasNext()) {
                        // nextString also accepts a JSON number and returns its text, but a nested
                        // object, array or boolean throws IllegalStateException. A key repeated
                        // inside the message overwrites the earlier value, so the last value wins.
                        messageMap.put(reader.nextName(), reader.nextString());
                    }
                    reader.endObject();
                    break;
                default:
                    LOG.debug("Unknown Name: '{}'", name);
                    // skipValue consumes the entire value of an unknown field, including any
                    // nested structure, which keeps the reader positioned at the next name.
                    reader.skipValue();
                    break;
            }
        }
        
        // This placeholder builder stays in place when the type is unknown or has no case below.
        ZigBeeMessageBuilder builder = createNullZigBeeMessageBuilder();
        Optional<MessageType> messageTypeOpt = MessageType.get(messageType);
        if(messageTypeOpt.isPresent()) {
            switch (messageTypeOpt.get()) {
                case ZCL_UNICAST:
                    builder = parseUnicastJSON(messageMap);
                    break;
                case ZCL_BROADCAST:
                    builder = parseZCLBroadcastJSON(messageMap);
                    break;
                case ZCL_MULTICAST:
                    builder = parseZCLMulticastJSON(messageMap);
                    break;
                case ZCL_RESPONSE:
                case ZCL_PASSTHROUGH:
                    builder = parseZCLResponse(messageMap);
                    break;
                case DEFAULT_RESPONSE:
                    builder = parseZCLDefaultResponse(messageMap);
                    break;
                case ZDO_UNICAST:
                    builder = parseZDOUnicast(messageMap);
                    break;
                case ZDO_BROADCAST:
                    builder = parseZDOBroadcast(messageMap);
                    break;
                case ZDO_RESPONSE:
                    builder = parseZDOResponse(messageMap);
                    break;
                // A recognised type without a parse case keeps the placeholder builder but still
                // receives the header setters.
                default:
                    break;
            }
            // Header setters are applied after the type-specific fields, onto whichever builder
            // the switch selected.
            builder.setGatewayAPIVersion(gatewayAPIVersion)
                   .setProtocolName(protocolName)
                   .setProtocolVersion((int)Double.parseDouble(protocolVersion))
                   .setMessageType(messageTypeOpt.get());
        } else {
            // For an unknown type, no header setters are applied and the placeholder builder is
            // built as it is.
            LOG.error("Message Type: '{}' unknown", messageType);
        }
        
        // This consumes the closing brace that matches the beginObject at the top of read. It must
        // run before returning, so a caller reading further from the stream stays aligned.
        reader.endObject();
        return builder.build();
    }

    // Builder whose message is null, used when the message type is unknown
    private ZigBeeMessageBuilder createNullZigBeeMessageBuilder() {
        // Only createMessage is overridden here; what build does with the null it returns is
        // decided by ZigBeeMessageBuilder.
        return new ZigBeeMessageBuilder() {

            @Override
            protected ZigBeeMessage createMessage() {
                return null;
            }  
        };
    }
    
    /**
     * Passes each buffered string, such as "0x1234", unchanged to the matching ZCL unicast setter.
     * The entries come in HashMap order, not JSON order, so the setters run in no fixed sequence.
     * A missing key leaves that builder field unset, and any exception a setter throws propagates
     * out of read.
     */
    private ZCLUnicastMessageBuilder parseUnicastJSON(Map<String, String> messageMap) 
            throws IllegalArgumentException {
        ZCLUnicastMessageBuilder builder = new ZCLUnicastMessageBuilder();
        for(Iterator<Entry<String, String>> iter = messageMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            String name = entry.getKey();
            String value = entry.getValue();
            switch(name) {
                case NODE_ID_KEY:
                    builder.setNodeID(value);
                    break;
                case ENDPOINT_ID_KEY:
                    builder.setEndpointID(value);
                    break;
                case LOCAL_ENDPOINT_KEY:
                    builder.setLocalEndpointID(value);
                    break;
                case CLUSTER_ID_KEY:
                    builder.setClusterID(value);
                    break;
                case RESPONSE_OPTIONS_KEY:
                    builder.setResponseOptions(value);
                    break;
                case ENCRYPTION_LEVEL_KEY:
                    builder.setEncryptionLevel(value);
                    break;
                case FRAME_CONTROL_KEY:
                    builder.setFrameControl(value);
                    break;
                case MANUFACTURER_CODE_KEY:
                    builder.setManufacturerCode(value);
                    break;
                case TRANSACTION_NUMBER_KEY:
                    builder.setTransactionSequenceNumber(value);
                    break;
                case COMMAND_ID_KEY:
                    builder.setCommandID(value);
                    break;
                case PAYLOAD_KEY:
                    builder.setPayload(value);
                    break;
                default:
                    // An unrecognised key is logged and ignored rather than failing the whole
                    // message.
                    LOG.warn("Parsing ZCL Unicast, Unknown Key, Value '{}', '{}'", name, value);
                    break;
            }
        }
        return builder;
    }
    
    /**
     * Same approach as the unicast parser, for the ZCL broadcast keys, including broadcastAddress
     * and radius in place of node ID and encryption.
     */
    private ZCLBroadcastMessageBuilder parseZCLBroadcastJSON(Map<String, String> messageMap) 
        throws IllegalArgumentException {
        ZCLBroadcastMessageBuilder builder = new ZCLBroadcastMessageBuilder();
        for(Iterator<Entry<String, String>> iter = messageMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            String name = entry.getKey();
            String value = entry.getValue();
            switch(name) {
                case BROADCAST_ADDRESS_KEY:
                    // The builder receives the raw string, which may be the one-byte value that
                    // writeZCLBroadcastMessage produced.
                    builder.setBroadcastAddress(value);
                    break;
                case ENDPOINT_ID_KEY:
                    builder.setEndpointID(value);
                    break;
                case LOCAL_ENDPOINT_KEY:
                    builder.setLocalEndpointID(value);
                    break;
                case CLUSTER_ID_KEY:
                    builder.setClusterID(value);
                    break;
                case RADIUS_KEY:
                    builder.setRadius(value);
                    break;
                case RESPONSE_OPTIONS_KEY:
                    builder.setResponseOptions(value);
                    break;
                case FRAME_CONTROL_KEY:
                    builder.setFrameControl(value);
                    break;
                case MANUFACTURER_CODE_KEY:
                    builder.setManufacturerCode(value);
                    break;
                case TRANSACTION_NUMBER_KEY:
                    builder.setTransactionSequenceNumber(value);
                    break;
                case COMMAND_ID_KEY:
                    builder.setCommandID(value);
                    break;
                case PAYLOAD_KEY:
                    builder.setPayload(value);
                    break;
                default:
                    LOG.warn("Parsing ZCL Broadcast, Unknown Key, Value '{}', '{}'", name, value);
                    break;
            }
        }
        return builder;
    }

    /**
     * Same approach for the ZCL multicast keys, which use groupId and both radius keys in place of
     * node or endpoint addressing.
     */
    private ZCLMulticastMessageBuilder parseZCLMulticastJSON(Map<String, String> messageMap) 
            throws IllegalArgumentException {
        ZCLMulticastMessageBuilder builder = new ZCLMulticastMessageBuilder();
        for(Iterator<Entry<String, String>> iter = messageMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            String name = entry.getKey();
            String value = entry.getValue();
            switch(name) {
                case GROUP_ID_KEY:
                    builder.setGroupID(value);
                    break;
                case LOCAL_ENDPOINT_KEY:
                    builder.setLocalEndpointID(value);
                    break;
                case CLUSTER_ID_KEY:
                    builder.setClusterID(value);
                    break;
                case RADIUS_KEY:
                    builder.setRadius(value);
                    break;
                case NON_MEMBER_RADIUS_KEY:
                    builder.setNonMemberRadius(value);
                    break;
                case RESPONSE_OPTIONS_KEY:
                    builder.setResponseOptions(value);
                    break;
                case FRAME_CONTROL_KEY:
                    builder.setFrameControl(value);
                    break;
                case MANUFACTURER_CODE_KEY:
                    builder.setManufacturerCode(value);
                    break;
                case TRANSACTION_NUMBER_KEY:
                    builder.setTransactionSequenceNumber(value);
                    break;
                case COMMAND_ID_KEY:
                    builder.setCommandID(value);
                    break;
                case PAYLOAD_KEY:
                    builder.setPayload(value);
                    break;
                default:
                    LOG.warn("Parsing ZCL Multicast, Unknown Key, Value '{}', '{}'", name, value);
                    break;
            }
        }
        return builder;
    }
    
    /**
     * Same approach for the ZCL response keys; passthrough messages are parsed here too, because
     * read routes both types to this method.
     */
    private ZCLResponseMessageBuilder parseZCLResponse(Map<String, String> messageMap) 
        throws IllegalArgumentException {
        ZCLResponseMessageBuilder builder = new ZCLResponseMessageBuilder();
        for(Iterator<Entry<String, String>> iter = messageMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            String name = entry.getKey();
            String value = entry.getValue();
            switch(name) {
                case SOURCE_NODE_ID_KEY:
                    builder.setSourceNodeID(value);
                    break;
                case SOURCE_ENDPOINT_ID_KEY:
                    builder.setSourceEndpointID(value);
                    break;
                case LOCAL_ENDPOINT_KEY:
                    builder.setLocalEndpointID(value);
                    break;
                case CLUSTER_ID_KEY:
                    builder.setClusterID(value);
                    break;
                case ENCRYPTION_LEVEL_KEY:
                    builder.setEncryptionLevel(value);
                    break;
                case FRAME_CONTROL_KEY:
                    builder.setFrameControl(value);
                    break;
                case MANUFACTURER_CODE_KEY:
                    builder.setManufacturerCode(value);
                    break;
                case TRANSACTION_NUMBER_KEY:
                    builder.setTransactionSequenceNumber(value);
                    break;
                case COMMAND_ID_KEY:
                    builder.setCommandID(value);
                    break;
                case PAYLOAD_KEY:
                    builder.setPayload(value);
                    break;
                default:
                    LOG.warn("Parsing ZCL Response, Unknown Key, Value '{}', '{}'", name, value);
                    break;
            }
        }
        return builder;
    }

    /**
     * Reads only status and the two optional source keys. A source key absent from the JSON never
     * reaches its setter, matching the writer, which omits absent Optionals.
     */
    private DefaultResponseMessageBuilder parseZCLDefaultResponse(Map<String,String> messageMap)
        throws IllegalArgumentException {
        DefaultResponseMessageBuilder builder = new DefaultResponseMessageBuilder();

        // The enhanced for loop behaves the same as the explicit iterators in the other parsers.
        for(Entry<String,String> entry : messageMap.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            switch(key) {
                case STATUS_KEY:
                    builder.setStatus(val);
                    break;
                case SOURCE_NODE_ID_KEY:
                    builder.setSourceNodeId(val);
                    break;
                case SOURCE_ENDPOINT_ID_KEY:
                    builder.setSourceEndpointId(val);
                    break;
                default:
                    // Any key other than the three above is logged and dropped.
                    LOG.warn("While Parsing ZCL Response, Unknown Key, Value '{}', '{}'", key, val);
                    break;
            }
        }

        return builder;
    }
    
    /**
     * Same approach for the ZDO unicast keys. Node ID goes through setNodeId here, while the other
     * parsers use setNodeID or setSourceNodeID.
     */
    private ZDOUnicastMessageBuilder parseZDOUnicast(Map<String,String> messageMap) 
        throws IllegalArgumentException {
        ZDOUnicastMessageBuilder builder = new ZDOUnicastMessageBuilder();
        for(Iterator<Entry<String,String>> iter = messageMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            String name = entry.getKey();
            String value = entry.getValue();
            switch(name) {
                case NODE_ID_KEY:
                    builder.setNodeId(value);
                    break;
                case RESPONSE_OPTIONS_KEY:
                    builder.setResponseOptions(value);
                    break;
                case TRANSACTION_NUMBER_KEY:
                    builder.setTransactionSequenceNumber(value);
                    break;
                case COMMAND_ID_KEY:
                    builder.setCommandID(value);
                    break;
                case PAYLOAD_KEY:
                    builder.setPayload(value);
                    break;
                default:
                    LOG.warn("Parsing ZDO Unicast, Unknown Key, Value '{}', '{}'", name, value);
                    break;
            }
        }
        return builder;
    }
    
    /**
     * Same approach for the ZDO broadcast keys, where the full broadcast address string is passed
     * through as written.
     */
    private ZDOBroadcastMessageBuilder parseZDOBroadcast(Map<String,String> messageMap)
        throws IllegalArgumentException {
        ZDOBroadcastMessageBuilder builder = new ZDOBroadcastMessageBuilder();
        for(Iterator<Entry<String,String>> iter = messageMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            String name = entry.getKey();
            String value = entry.getValue();
            switch(name) {
                case BROADCAST_ADDRESS_KEY:
                    builder.setBroadcastAddress(value);
                    break;
                case RADIUS_KEY:
                    builder.setRadius(value);
                    break;
                case RESPONSE_OPTIONS_KEY:
                    builder.setResponseOptions(value);
                    break;
                case TRANSACTION_NUMBER_KEY:
                    builder.setTransactionSequenceNumber(value);
                    break;
                case COMMAND_ID_KEY:
                    builder.setCommandID(value);
                    break;
                case PAYLOAD_KEY:
                    builder.setPayload(value);
                    break;
                default:
                    LOG.warn("Parsing ZDO Broadcast, Unknown Key, Value '{}', '{}'", name, value);
                    break;
            }
        }
        return builder;
    }
    
    /**
     * Same approach for the four ZDO response keys; unknown keys are logged at warn level and
     * skipped, as in every other parser.
     */
    private ZDOResponseMessageBuilder parseZDOResponse(Map<String, String> messageMap)
        throws IllegalArgumentException {
        ZDOResponseMessageBuilder builder = new ZDOResponseMessageBuilder();
        for(Iterator<Entry<String,String>> iter = messageMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> entry = iter.next();
            String name = entry.getKey();
            String value = entry.getValue();
            switch(name) {
                case SOURCE_NODE_ID_KEY:
                    builder.setSourceNodeID(value);
                    break;
                case TRANSACTION_NUMBER_KEY:
                    builder.setTransactionSequenceNumber(value);
                    break;
                case COMMAND_ID_KEY:
                    builder.setCommandID(value);
                    break;
                case PAYLOAD_KEY:
                    builder.setPayload(value);
                    break;
                default:
                    LOG.warn("Parsing ZDO Response, Unknown Key, Value '{}', '{}'", name, value);
                    break;
            }
        }
        return builder;
    }
}
