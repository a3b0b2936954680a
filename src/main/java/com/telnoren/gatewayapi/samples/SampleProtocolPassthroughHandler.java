package com.telnoren.gatewayapi.samples;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnoren.gatewayapi.GatewayClient;
import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.rapidconnectdevice.zcl.ZigBee;
import com.telnoren.rotarrandevicemodel.jsonsupport.JSONUtils;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLUnicastMessage;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/**
 * Example of handling protocol passthrough events to perform protocol specific commands. This sample guards a Contact Sensor into a ZigBee network. It does this by
 * intercepting the raw ZigBee frames, and intercepting the Zone Enroll Request messages. When it receives the Zone Enroll Request message, it will send a Zone Enroll
 * Response message back to the node which sent the message.
 */
public class SampleProtocolPassthroughHandler implements BiConsumer<Device, String> {

    // The ZigBee IAS Zone Cluster ID which is responsible for handling Zone Enrollment
    private static final String IAS_ZONE_CLUSTER_ID = "0500";
    /**
     * The device sends the enroll request id and this handler answers with the enroll response id.
     * Both are compared case-insensitively as strings.
     */
    private static final String ZONE_ENROLL_REQUEST_ID = "01";
    private static final String ZONE_ENROLL_RESPONSE_ID = "00";

    // Simple JSON Parser
    private final JsonParser jsonParser = new JsonParser();

    /**
     * Whenever a protocol update occurs on a device (protocol passthrough), this method will be called to handle it. When we call getProtocolProperties() on devices,
     * this method will be called.
     *
     * @param device Device which produced this message
     * @param json   The protocol update message in JSON format
     */
    @Override
    public void accept(final Device device, final String json) {
        // Any exception thrown while parsing or dispatching the frame is caught here and printed
        // with the raw JSON. It never propagates out of the passthrough callback.
        try {
            // The contents of this frame will be a ZCLUnicastMessage. Unicasts are message to specific
            // devices that need to be ACKd. This JSON is a protocol ZCLUnicastMessage. It will have contained within
            // it the device NodeId (it's ZigBee address), the Endpoint Id, Cluster ID, and more.

            // Let's grab the "message" field from the json. This will be in the format of a ZCLUnicastMessage, as it is
            // a unicast message
            final JsonObject jsonObject = jsonParser.parse(json).getAsJsonObject();

            // A frame without a "message" object makes get return null, which throws into the
            // catch below.
            final JsonObject message = jsonObject.get("message").getAsJsonObject();

            handleClusterCommands(device, message);
        } catch (final Exception ex) {
            System.out.println("Exception handling protocol msg: " + json + ", Exception: " + ex.toString());
        }
    }

    /**
     * Is the message received from the device a cluster command? If it is a cluster command then handle it.
     *
     * @param device  Device which produced this message
     * @param message Protocol message in JSON format
     */
    private void handleClusterCommands(final Device device, final JsonObject message) {
        // get the frame control for the message and verify it is a cluster command
        final boolean isClusterCommand = JSONUtils.parseBitmap8(message.get("frameControl").getAsString())
                .isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_CLUSTER_COMMAND.toInt());

        // Frames with the cluster command bit clear are ignored.
        if (isClusterCommand) {
            // we only care about ZCL Cluster Commands in this example
            handleZoneEnrollRequest(device, message);
        }
    }

    /**
     * Handle ZoneEnrollRequest messages. If we receive that message then we write a message back to the device containing the Zone Enroll Response
     *
     * @param device  Device which produced this message
     * @param message Protocol message in JSON format
     */
    private void handleZoneEnrollRequest(final Device device, final JsonObject message) {
        final String clusterId = message.get("clusterId").getAsString();

        // Both the cluster id and the command id must match. Any other frame is dropped silently.
        if (clusterId.equalsIgnoreCase(IAS_ZONE_CLUSTER_ID)) {
            // the message is destined for the IAS zone cluster
            final String commandId = message.get("commandId").getAsString();

            if (commandId.equalsIgnoreCase(ZONE_ENROLL_REQUEST_ID)) {
                System.out.println("Handling Zone Enroll Request");
                // The response is sent asynchronously. A successful send prints its result; a
                // failed future prints its error.
                zoneEnrollResponse(device).thenAccept((jsonResponse) -> System.out.println(jsonResponse))
                        .exceptionally((throwable) -> {
                            System.out.println("error enrolling device: " + throwable.toString());
                            return null;
                        });
            }
        }
    }

    /**
     * Send the Zone Enroll Response message back to the device that sent the Zone Enroll Request message.
     *
     * @param device Device which produced this message
     */
    private CompletableFuture<String> zoneEnrollResponse(final Device device) {

        try {
            // Get the cached protocol properties of this device. We want to get the node id and endpoint id.
            final Optional<Property> protocolProperty = device.getCachedProperty("protocolProperty");

            // Without a cached protocolProperty there is no node or endpoint id to address, so no
            // response is sent and the caller gets the failed future below.
            if (protocolProperty.isPresent()) {
                final Property p = protocolProperty.get();

                final JsonObject jsonObject = jsonParser.parse(p.getValue()).getAsJsonObject();

                final ZCLUnicastMessage.ZCLUnicastMessageBuilder builder = new ZCLUnicastMessage.ZCLUnicastMessageBuilder();
                builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
                builder.setProtocolName("zigbee");
                builder.setProtocolVersion(3);
                // The reply is addressed to the node and endpoint read from the cached property,
                // so it goes back to the device that sent the request.
                builder.setNodeID(jsonObject.get("nodeId").getAsString());
                builder.setEndpointID(jsonObject.get("endpointId").getAsString());
                builder.setClusterID(IAS_ZONE_CLUSTER_ID);
                builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_APS_RESPONSE.toBitmap8());
                builder.setFrameControl(ZigBee.FrameConstants.FRAME_CONTROL_CLIENT_TO_SERVER_CLUSTER_CMD.toBitmap8());
                builder.setCommandID(ZONE_ENROLL_RESPONSE_ID);
                // payload consists of zone enroll response code and assigned ZoneID. Hardcoded to 1
                builder.setPayload("0x0001");

                final ZCLUnicastMessage message = builder.build();

                System.out.println("Sending Zone Enroll Response");
                return device.sendProtocolMessage(message.toJson());
            }
        } catch (final Exception ex) {
            System.out.println("error enrolling device: " + ex.getMessage());
        }
        // Reached when the cached property is missing or building the message threw. The failed
        // future carries a generic message rather than the cause.
        final CompletableFuture<String> c = new CompletableFuture<>();

        c.completeExceptionally(new Throwable("error enrolling device"));
        return c;
    }
}
