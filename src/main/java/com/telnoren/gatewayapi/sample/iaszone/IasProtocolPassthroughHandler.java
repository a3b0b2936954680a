/*
 * Answers IAS zone enroll requests that a device sends as protocol messages. accept splits the
 * JSON into messageType and message. handleClusterCommands keeps only ZCL response or passthrough
 * messages whose frameControl marks a cluster command, and handleZoneEnrollRequest then matches
 * the cluster and command ids. zoneEnrollResponse builds a ZCLUnicastMessage addressed from the
 * device's cached ProtocolProperty and sends it.
 */
package com.telnoren.gatewayapi.sample.iaszone;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnoren.gatewayapi.GatewayClient;
import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.rotarrandevicemodel.jsonsupport.JSONUtils;
import com.telnoren.rotarrandevicemodel.jsonsupport.MessageType;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLUnicastMessage;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import belrarix.zigbee.ZigBee;

public class IasProtocolPassthroughHandler implements BiConsumer<Device, String> {

    /**
     * Ids are compared with equalsIgnoreCase, so "0X0500" from a device also matches.
     */
    private static final String IAS_ZONE_CLUSTER_ID = "0x0500";
    private static final String ZONE_ENROLL_REQUEST_ID = "0x01";
    private static final String ZONE_ENROLL_RESPONSE_ID = "0x00";

    private final JsonParser jsonParser = new JsonParser();

    /**
     * Handles events triggered by protocol messages received from the device.
     * Here the custom behavior is to answer the IAS Zone Enroll Request with a Zone Enroll Response.
     * @param device the device that issued the protocol message
     * @param protocolMessage the message issued by the device
     */
    @Override
    public void accept(Device device, String protocolMessage) {
        try {
            // Expects an object with a string "messageType" and an object "message"; if a key is
            // missing, get returns null and the resulting exception is printed below.
            JsonObject jsonObject = jsonParser.parse(protocolMessage).getAsJsonObject();
            String messageType = jsonObject.get("messageType").getAsString();
            JsonObject message = jsonObject.get("message").getAsJsonObject();
            handleClusterCommands(device, messageType, message);
        } catch (Exception ex) {
            // Also catches exceptions from the synchronous calls below, such as missing
            // frameControl, clusterId or commandId fields.
            System.out.println("Exception handling protocol msg: " + protocolMessage + ", Exception: " + ex.toString());
        }
    }

    private void handleClusterCommands(Device device, String messageType, JsonObject message) {
        // handle cluster specific commands (zig bee specific)
        if (messageType.equalsIgnoreCase(MessageType.ZCL_RESPONSE.toString()) ||
                messageType.equalsIgnoreCase(MessageType.ZCL_PASSTHROUGH.toString())) {
            // parseBitmap8 turns the frameControl string into an 8-bit bitmap, and the
            // cluster-command bit position picks the bit to test; frames without that bit are
            // ignored.
            boolean isClusterCommand = JSONUtils.parseBitmap8(
                    message.get("frameControl").getAsString())
                    .isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_CLUSTER_COMMAND.toInt());
            if (isClusterCommand) {
                handleZoneEnrollRequest(device, message);
            }
        }
    }

    private void handleZoneEnrollRequest(Device device, JsonObject message) {
        // check if its an IAS Zone enroll request
        String clusterId = message.get("clusterId").getAsString();
        // Both ids must match, so a cluster command on another cluster, or another command on this
        // cluster, is ignored.
        if (clusterId.equalsIgnoreCase(IAS_ZONE_CLUSTER_ID)) {
            String commandId = message.get("commandId").getAsString();

            if (commandId.equalsIgnoreCase(ZONE_ENROLL_REQUEST_ID)) {
                System.out.println("Handling Zone Enroll Request");
                // Only a successful send prints the response; a future that completed
                // exceptionally skips this callback.
                zoneEnrollResponse(device).thenAccept(jsonResponse -> {
                    System.out.println(jsonResponse);
                });
            }
        }
    }

    private CompletableFuture<String> zoneEnrollResponse(Device device) {
        try {
            // Addressing comes from the device's cached ProtocolProperty JSON, which must hold
            // string nodeId and endpointId members.
            Optional<Property> protocolProperty = device.getCachedProperty("ProtocolProperty");
            if (protocolProperty.isPresent()) {
                Property property = protocolProperty.get();
                JsonObject jsonObject = jsonParser.parse(property.getValue()).getAsJsonObject();
                ZCLUnicastMessage.ZCLUnicastMessageBuilder builder = new ZCLUnicastMessage.ZCLUnicastMessageBuilder();
                builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
                builder.setProtocolName("zigbee");
                builder.setProtocolVersion(3);
                builder.setNodeID(
                        jsonObject
                                .get("nodeId")
                                .getAsString());
                builder.setEndpointID(
                        jsonObject
                                .get("endpointId")
                                .getAsString());
                builder.setClusterID(IAS_ZONE_CLUSTER_ID);
                builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_APS_RESPONSE.toBitmap8());
                builder.setFrameControl(ZigBee.FrameConstants.FRAME_CONTROL_CLIENT_TO_SERVER_CLUSTER_CMD.toBitmap8());
                builder.setCommandID(ZONE_ENROLL_RESPONSE_ID);
                builder.setPayload("0x0001"); // enrolled response and Zone ID 1
                ZCLUnicastMessage message = builder.build();
                System.out.println("Sending Zone Enroll Response");
                // Returns the send's own future, so its result or failure reaches the caller's
                // thenAccept directly.
                return device.sendProtocolMessage(message.toJson());
            }
        } catch (Exception ex) {
            // Covers malformed property JSON and missing nodeId or endpointId, after which
            // execution falls through to the failed future below.
            System.out.println("error enrolling device: " + ex.getMessage());
        }

        // Reached when the cached property is absent or building failed; the caller gets a future
        // already completed exceptionally with a plain Throwable.
        CompletableFuture<String> future = new CompletableFuture<>();
        future.completeExceptionally(new Throwable("error enrolling device"));
        return future;
    }



}
