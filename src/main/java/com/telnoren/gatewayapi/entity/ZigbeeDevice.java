/*
 * Maps a Zigbee device onto gateway JSON protocol messages: attribute reads and writes, raw ZCL
 * unicast, multicast and broadcast commands, group management and OTA image notify or abort.
 * Unicast and broadcast headers take their node and endpoint addressing from the JSON in the
 * cached "ProtocolProperty". Multicast headers address a group ID instead. Built messages go out
 * through the inherited sendProtocolMessage, and replies are wrapped in Property objects named
 * zigbeeCommandResponse with type json. OTA calls reach an OTA server handler through the remote
 * model's parent primary serial device model. Most sending methods report failure as an
 * exceptionally completed future.
 */
package com.telnoren.gatewayapi.entity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.telnoren.dialogues.DialogueManager;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.gatewayapi.GatewayClient;
import com.telnoren.gatewayapi.exception.ExceptionCode;
import com.telnoren.gatewayapi.exception.ExceptionUtils;
import com.telnoren.otaupgrade.OTAServerHandler;
import belrarix.utilities.SerialUtil;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.FunctionResult;
import com.telnoren.rotarrandevicemodel.RapidConnectRemoteDeviceModel;
import com.telnoren.rotarrandevicemodel.RapidConnectSerialDeviceModel;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.MessageType;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLBroadcastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLMulticastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLUnicastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZigBeeMessage;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.CharacterString;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt32;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import belrarix.zigbee.ZigBee;
import belrarix.zigbee.zcl.ZCLDataType;

/**
 * Device subtype whose ZCL operations all depend on a cached "ProtocolProperty" holding a JSON
 * object with at least nodeId and endpointId, plus eui for OTA calls.
 */
public class ZigbeeDevice extends Device {

	/**
	 * Built once in the constructor from the model's device group and type, so later changes to
	 * the model's type are not reflected here.
	 */
	private final DeviceType deviceType;

	/**
	 * One parser is shared by every instance, but only the header builders use it; the OTA and
	 * group methods each create their own parser.
	 */
	private static final JsonParser jsonParser = new JsonParser();
	/**
	 * Name and type given to every response Property produced by the ZCL send methods, so callers
	 * can tell those results apart from ordinary device properties.
	 */
	private static final String ZIGBEE_RESPONSE_PROPERTY_NAME = "zigbeeCommandResponse";
	private static final String ZIGBEE_RESPONSE_PROPERTY_TYPE = "json";

	public ZigbeeDevice(final DeviceModel deviceModel,
						final DeviceConnectionType deviceConnectionType,
						final DialogueManager dialogueManager,
						final Executor clientExecutor) 
	{
		super(deviceModel, deviceConnectionType, dialogueManager, clientExecutor);
		// Copies the group and type values into a new DeviceType instead of keeping the model's
		// object.
		this.deviceType = new DeviceType(
				deviceModel.getDeviceType().getDeviceGroup(),
				deviceModel.getDeviceType().getDeviceType());
	}

	@Override
	public DeviceType getDeviceType() {
		return deviceType;
	}

	@Override
	public CompletableFuture<String> enableDefaultReporting() throws IllegalStateException {
		// No exception is thrown here; callers get a future already failed with
		// FUNCTION_NOT_IMPLEMENTED.
		return ExceptionUtils.exceptionalFuture(ExceptionCode.FUNCTION_NOT_IMPLEMENTED, "enableDefaultReporting");
	}


	/**
	 * Reads the specified attribute from the specified cluster. This will send
	 * a ZCL readAttributes command frame to the device's server cluster with
	 * the specified cluster ID and attribute ID.
	 * The result Property will NOT hold the actual attribute value, rather it will
	 * hold the full ZCL readAttributes response frame received from the device.
	 * The response payload will hold the contents of a ReadAttributeResponse
	 * command frame.
	 * @param clusterId a relative cluster ID.
	 * @param attributeId a relative attribute ID.
	 * @return the response to the ZCL readAttributes frame in a Property.
	 */
	public CompletableFuture<Property> readAttribute(int clusterId, int attributeId) {
		// Defaults to no manufacturer code, which leaves the manufacturer bit clear, and to the
		// server side of the cluster. For example, readAttribute(6, 0) sends a general,
		// non-cluster-specific frame with no frame control bits set, asking for a ZCL response.
		return readAttribute(clusterId, attributeId, 0, true);
	}
	public CompletableFuture<Property> readAttribute(int clusterId, int attributeId,
													int manufacturerCode, boolean isServer) {
		// The read request payload is just the encoded attribute ID. It is sent as a general
		// command (isClusterSpecific false) that expects a response.
		return sendZclCommand(ZigBee.ZCLGeneralCommand.READ_ATTRIBUTES.getID(Short.class), new AttributeID(attributeId).getBytes(), clusterId, manufacturerCode, isServer, false, true);
	}

	/**
	 * Writes the given data to the specified attribute in the given cluster.
	 * @param clusterId the relative cluster ID.
	 * @param attributeId the relative attribute ID.
	 * @param dataType the ZCL data type identifier.
	 * @param value the data value.
	 * @return the response to the ZCL writeAttributes frame as a Property.
	 */
	public CompletableFuture<Property> writeAttribute(int clusterId, int attributeId, short dataType, byte[] value) {
		return writeAttribute(clusterId, attributeId, dataType, value, 0, true);
	}
	public CompletableFuture<Property> writeAttribute(int clusterId, int attributeId, short dataType, byte[] value,
													 int manufacturerCode, boolean isServer) {
		// This builder gets its payload set below but is never sent; the frame that goes out is
		// rebuilt inside sendZclCommand.
		ZCLUnicastMessage.ZCLUnicastMessageBuilder builder = getZclUnicastHeader(
				ZigBee.ZCLGeneralCommand.WRITE_ATTRIBUTES.getID(Short.class), clusterId, manufacturerCode, isServer, false, true);

		// Unknown type identifiers give null here, so they are rejected before any payload space
		// is sized from the type.
		ZCLDataType zclDataType = ZCLDataType.getInstance(dataType);
		if(zclDataType == null) {
			String errMsg = "Bad data type: " + dataType + ", must be a valid zigbee datatype identifier";
			return ExceptionUtils.exceptionalFuture(ExceptionCode.FAILED, errMsg);
		}

		// payload layout: attribute id, data type id, attribute value
		int index = 0;
		byte[] attrBytes = new AttributeID(attributeId).getBytes();
		// The payload length is the attribute ID length, plus one byte for the type ID, plus the
		// fixed size of the data type. For example, an n-byte ID and a 2-byte type give n+3 bytes.
		byte[] payload = new byte[attrBytes.length+1+zclDataType.getDataTypeSize()];
		System.arraycopy(attrBytes, 0, payload, index, attrBytes.length);
		index+=attrBytes.length;
		// Only the low 8 bits of dataType are kept, which is why the type was checked with
		// getInstance first.
		payload[index] = (byte) dataType;
		index++;
		// value must fit in the space reserved for the data type size; a longer array makes
		// System.arraycopy throw IndexOutOfBoundsException. A shorter one leaves the trailing
		// bytes zero.
		System.arraycopy(value, 0, payload, index, value.length);
		OctetString os = new OctetString();
		os.setValue(payload);
		builder.setPayload(os);

		// Writes are sent as general server-side commands that expect a ZCL response, the same as
		// reads.
		return sendZclCommand(ZigBee.ZCLGeneralCommand.WRITE_ATTRIBUTES.getID(Short.class), payload, clusterId, manufacturerCode, isServer, false, true);
	}

	/**
	 * Sends a ZCL command frame to the specified remote cluster.
	 * @param commandId the command identifier.
	 * @param payload the frame payload or null for no payload.
	 * @param clusterId the relative cluster ID to send the command to.
	 * @return the response to the ZCL command frame in a Property.
	 */
	public CompletableFuture<Property> sendZclCommand (short commandId, byte[]
			payload, int clusterId) {
		return sendZclCommand(commandId, payload, clusterId, 0, true, false, true);
	}

	/**
	 * Builds the unicast header, attaches the payload, sends it as JSON and turns the reply string
	 * into a single response Property. Any exception while building or sending synchronously is
	 * logged and turned into a failed future with FAILED.
	 */
	public CompletableFuture<Property> sendZclCommand (short commandId, byte[] payload, int clusterId,
													  int manufacturerCode, boolean isServer, boolean isClusterSpecific, boolean requiresResponse)
	{
		try {
			ZCLUnicastMessage.ZCLUnicastMessageBuilder builder = getZclUnicastHeader(
					commandId, clusterId, manufacturerCode, isServer, isClusterSpecific, requiresResponse);
			OctetString os = new OctetString();
			// A null payload still sets an OctetString, just an empty one, so the builder always
			// gets a payload field.
			if (payload != null) os.setValue(payload);
			builder.setPayload(os);

			return sendProtocolMessage(builder.build().toJson())
					.handle((strResult, error) -> {
						if (error != null) {
							// Send failures are rewrapped as a CompletionException carrying FAILED
							// and the original message, so callers see one error code whatever
							// went wrong.
							throw ExceptionUtils.completionException(ExceptionCode.FAILED, error.getMessage());
						}
						return new Property(ZIGBEE_RESPONSE_PROPERTY_NAME, ZIGBEE_RESPONSE_PROPERTY_TYPE, strResult);
					});


		} catch (Exception ex) {
			LOG.error(ExceptionCode.FAILED.toString(), ex);
		}
		// Reached only when the try block threw; a successful build returns from inside the try.
		return ExceptionUtils.exceptionalFuture(ExceptionCode.FAILED, "sendZigbeeCommand");

	}


	/**
	 * Builds the unicast addressing and frame control from the call's flags and the cached
	 * ProtocolProperty. If that property is absent, the builder comes back with none of these
	 * fields set.
	 */
	private ZCLUnicastMessage.ZCLUnicastMessageBuilder getZclUnicastHeader(short commandId,
															 int clusterId, int manufacturerCode, boolean isServer, boolean isClusterSpecific, boolean requiresResponse) {
		ZCLUnicastMessage.ZCLUnicastMessageBuilder builder = new ZCLUnicastMessage
				.ZCLUnicastMessageBuilder();

		// The property value must parse as a JSON object with "nodeId" and "endpointId"; a missing
		// key makes getAsString fail on null. The exception surfaces through the caller's catch.
		Optional<Property> protocolProperty = getCachedProperty("ProtocolProperty");

		if (protocolProperty.isPresent()) {
			Property p = protocolProperty.get();
			JsonObject jsonObject = jsonParser.parse(p.getValue()).getAsJsonObject();

			Bitmap8 frameControl = new Bitmap8();
			// Only positive codes count, so 0 (the default overloads' value) or a negative code
			// leaves the manufacturer bit clear and sets no manufacturer code.
			if (manufacturerCode > 0) {
				frameControl.setBit(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_MANUFACTURER_COMMAND.toInt());
				builder.setManufacturerCode(new UInt16(manufacturerCode));
			}
			// The server-to-client direction bit is set only when the target is not the server
			// side; isServer true leaves it clear.
			if (!isServer)
				frameControl.setBit(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT.toInt());
			if (isClusterSpecific)
				frameControl.setBit(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_CLUSTER_COMMAND.toInt());
			// Whether a ZCL response is requested is carried in the response options, not in the
			// frame control bitmap.
			if (requiresResponse)
				builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8());
			else
				builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_NO_RESPONSE.toBitmap8());

			builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
			builder.setProtocolName("zigbee");
			builder.setProtocolVersion(3);
			// Node and endpoint IDs are copied as strings exactly as stored in the property JSON.
			builder.setNodeID(jsonObject.get("nodeId").getAsString());
			builder.setEndpointID(jsonObject.get("endpointId").getAsString());
			builder.setClusterID(new ClusterID(clusterId));
			builder.setFrameControl(frameControl);
			builder.setCommandID(new UInt8(commandId));
		}
		return builder;
	}


	/**
	 * Same flow as sendZclCommand, but addressed to a group. Several devices may answer, so the
	 * reply is split into one Property per ZigBee message.
	 */
	public CompletableFuture<Collection<Property>> sendZclMulticastCommand (int groupId, short commandId,
																byte[] payload, int clusterId, int manufacturerCode, boolean isServer,
																boolean isClusterSpecific, boolean requiresResponse)
	{
		try {
			ZCLMulticastMessage.ZCLMulticastMessageBuilder builder = getZclMulticastHeader(groupId,
					commandId, clusterId, manufacturerCode, isServer, isClusterSpecific, requiresResponse);
			OctetString os = new OctetString();
			if (payload != null) os.setValue(payload);
			builder.setPayload(os);


			return sendProtocolMessage(builder.build().toJson())
					.handle((strResult, error) -> {
						if (error != null) {
							throw ExceptionUtils.completionException(ExceptionCode.FAILED, error.getMessage());
						}
						// The reply is first parsed as a JSON array of messages. If that throws
						// JsonSyntaxException, the whole string is parsed as one message, so both
						// shapes give a collection.
						Collection<ZigBeeMessage> messages = new ArrayList<>();
						try {
							messages = ZigBeeMessage.fromJSONArray(strResult);
						}catch(JsonSyntaxException e) {
							ZigBeeMessage message = ZigBeeMessage.fromJSON(strResult,ZigBeeMessage.class);
							messages.add(message);
						}

						Collection<Property> properties = new ArrayList<>();
						// One builder is reused for every message; only the value changes between
						// create() calls, so each Property shares the name and type set once here.
						Property.PropertyBuilder propertyBuilder = new Property.PropertyBuilder();
						propertyBuilder.setName(ZIGBEE_RESPONSE_PROPERTY_NAME);
						propertyBuilder.setType(ZIGBEE_RESPONSE_PROPERTY_TYPE);
						for(ZigBeeMessage message : messages)
						{
							propertyBuilder.setValue(message.toJson());
							Property property = propertyBuilder.create();
							properties.add(property);
						}
						return properties;
					});

		} catch (Exception ex) {
			LOG.error(ExceptionCode.FAILED.toString(), ex);
		}
		return ExceptionUtils.exceptionalFuture(ExceptionCode.FAILED, "sendZigbeeCommand");
	}

	/**
	 * Unlike the unicast and broadcast headers, this one needs no cached ProtocolProperty. Group
	 * ID and cluster come from the arguments, so it always returns a filled builder.
	 */
	private ZCLMulticastMessage.ZCLMulticastMessageBuilder getZclMulticastHeader(int groupId,
																   short commandId, int clusterId,
																   int manufacturerCode, boolean isServer, boolean isClusterSpecific, boolean requiresResponse) {
		ZCLMulticastMessage.ZCLMulticastMessageBuilder builder = new ZCLMulticastMessage
				.ZCLMulticastMessageBuilder();

		// Frame control and response options follow the same rules as the unicast header:
		// manufacturer bit only for a positive code, direction bit when not the server side,
		// cluster bit when cluster-specific.
		Bitmap8 frameControl = new Bitmap8();
		if (manufacturerCode > 0) {
			frameControl.setBit(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_MANUFACTURER_COMMAND.toInt());
			builder.setManufacturerCode(new UInt16(manufacturerCode));
		}
		if (!isServer)
			frameControl.setBit(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT.toInt());
		if (isClusterSpecific)
			frameControl.setBit(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_CLUSTER_COMMAND.toInt());
		if (requiresResponse)
			builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8());
		else
			builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_NO_RESPONSE.toBitmap8());

		builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
		builder.setProtocolName("zigbee");
		builder.setProtocolVersion(3);
		// The group ID is wrapped in a UInt16, so it is meant to be in the range 0 to 65535.
		builder.setGroupID(new UInt16(groupId));
		builder.setClusterID(new ClusterID(clusterId));

		builder.setFrameControl(frameControl);
		builder.setCommandID(new UInt8(commandId));

		return builder;
	}


	/**
	 * Broadcast counterpart of sendZclMulticastCommand. The reply parsing and per-message Property
	 * wrapping are the same, including the fallback from an array to a single message.
	 */
	public CompletableFuture<Collection<Property>> sendZclBroadcastCommand (String broadcastAddress, short commandId,
															   byte[] payload, int clusterId, int manufacturerCode, boolean isServer,
															   boolean isClusterSpecific, boolean requiresResponse)
	{
		try {
			ZCLBroadcastMessage.ZCLBroadcastMessageBuilder builder = getZclBroadcastHeader(broadcastAddress,
					commandId, clusterId, manufacturerCode, isServer, isClusterSpecific, requiresResponse);
			OctetString os = new OctetString();
			if (payload != null) os.setValue(payload);
			builder.setPayload(os);


			return sendProtocolMessage(builder.build().toJson())
					.handle((strResult, error) -> {
						if (error != null) {
							throw ExceptionUtils.completionException(ExceptionCode.FAILED, error.getMessage());
						}
						Collection<ZigBeeMessage> messages = new ArrayList<>();
						try {
							messages = ZigBeeMessage.fromJSONArray(strResult);
						}catch(JsonSyntaxException e) {
							ZigBeeMessage message = ZigBeeMessage.fromJSON(strResult,ZigBeeMessage.class);
							messages.add(message);
						}

						Collection<Property> properties = new ArrayList<>();
						Property.PropertyBuilder propertyBuilder = new Property.PropertyBuilder();
						propertyBuilder.setName(ZIGBEE_RESPONSE_PROPERTY_NAME);
						propertyBuilder.setType(ZIGBEE_RESPONSE_PROPERTY_TYPE);
						for(ZigBeeMessage message : messages)
						{
							propertyBuilder.setValue(message.toJson());
							Property property = propertyBuilder.create();
							properties.add(property);
						}
						return properties;
					});


		} catch (Exception ex) {
			LOG.error(ExceptionCode.FAILED.toString(), ex);
		}
		return ExceptionUtils.exceptionalFuture(ExceptionCode.FAILED, "sendZigbeeCommand");
	}

	/**
	 * Takes the endpoint ID from the cached ProtocolProperty but not the node ID; the destination
	 * is the caller's broadcastAddress string. Without the property, the builder is returned
	 * unfilled.
	 */
	private ZCLBroadcastMessage.ZCLBroadcastMessageBuilder getZclBroadcastHeader(String broadcastAddress,
																   short commandId, int clusterId,
																   int manufacturerCode, boolean isServer, boolean isClusterSpecific, boolean requiresResponse) {
		ZCLBroadcastMessage.ZCLBroadcastMessageBuilder builder = new ZCLBroadcastMessage
				.ZCLBroadcastMessageBuilder();

		Optional<Property> protocolProperty = getCachedProperty("ProtocolProperty");

		if (protocolProperty.isPresent()) {
			Property p = protocolProperty.get();
			JsonObject jsonObject = jsonParser.parse(p.getValue()).getAsJsonObject();

			Bitmap8 frameControl = new Bitmap8();
			if (manufacturerCode > 0) {
				frameControl.setBit(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_MANUFACTURER_COMMAND.toInt());
				builder.setManufacturerCode(new UInt16(manufacturerCode));
			}
			if (!isServer)
				frameControl.setBit(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_SERVER_TO_CLIENT.toInt());
			if (isClusterSpecific)
				frameControl.setBit(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_CLUSTER_COMMAND.toInt());
			if (requiresResponse)
				builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8());
			else
				builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_NO_RESPONSE.toBitmap8());

			builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
			builder.setProtocolName("zigbee");
			builder.setProtocolVersion(3);
			// Only "endpointId" is read from the JSON here, so a property lacking "nodeId" still
			// works for broadcasts.
			builder.setEndpointID(jsonObject.get("endpointId").getAsString());
			builder.setBroadcastAddress(broadcastAddress);
			builder.setClusterID(new ClusterID(clusterId));

			builder.setFrameControl(frameControl);
			builder.setCommandID(new UInt8(commandId));
		}
		return builder;
	}


	/**
	 * Runs a ZCL unicast through the device model's "ZCL Unicast Function" and the dialogue
	 * manager rather than sendProtocolMessage. The future completes with the ZigBeeMessage the
	 * function produced.
	 */
	protected CompletableFuture<ZigBeeMessage> sendZCLUnicastMessage(final ZCLUnicastMessage message) {

		Objects.requireNonNull(message);

		Optional<FunctionResult<DialogueRecord>> result = Optional.empty();
		final CompletableFuture<ZigBeeMessage> future = new CompletableFuture<>();

		try {
			// An InvalidParameterException from composing is returned as a failed future instead
			// of being thrown.
			result = deviceModel.composeFunction("ZCL Unicast Function", message);
		} catch (final InvalidParameterException e) {
			future.completeExceptionally(e);
			return future;
		}

		// An empty result means the model could not compose the named function, and the call fails
		// without submitting anything.
		if (!result.isPresent()) {
			future.completeExceptionally(new Throwable(String.format("Unable To Compose %s", "ZCL Unicast Function")));
			return future;
		}

		final FunctionResult<DialogueRecord> functionResult = result.get();
		// The dialogue record is submitted to the dialogue manager. Its completion triggers
		// reading the result stored in functionResult.
		CompletableFuture<DialogueRecord> computation = dialogueManager.submit(functionResult.dialogueRecord);

		return computation
				.thenApply((record) -> {

					// The completed record itself is ignored; the ZigBeeMessage is read from
					// functionResult. A result of another type fails with its class name and
					// value, and no result fails with "No Results".
					final Optional<ZigBeeMessage> functionResultOpt = functionResult.getFunctionResult(ZigBeeMessage.class);
					if (!functionResultOpt.isPresent()) {
						Optional<Object> resultOpt = functionResult.getFunctionResult();
						if (resultOpt.isPresent()) {
							final Object resultObject = resultOpt.get();
							throw new CompletionException(new Throwable(String.format("Unexpected Result of Type '%s' Value: %s", resultObject.getClass().getSimpleName(), resultObject)));
						} else {
							throw new CompletionException(new Throwable("No Results"));
						}
					}
					return functionResultOpt.get();
				});
	}

	/**
	 * Reaches the OTA handler by casting this device's model to a remote model, walking
	 * remoteParent.connectedParent to its primary model and casting that to a serial model. A
	 * model of another kind throws ClassCastException, and a missing primary model throws from
	 * Optional.get.
	 */
	Optional<OTAServerHandler> getOtaServerHandler() {

		// Optional.get throws NoSuchElementException when the parent has no primary model, and the
		// OTA callers do not catch that.
		DeviceModel remoteDeviceModel = ((RapidConnectRemoteDeviceModel)deviceModel).remoteParent.connectedParent.getPrimaryDeviceModel().get();

		return ((RapidConnectSerialDeviceModel)remoteDeviceModel).getOTAServerHandler();
	}

	@Override
	public boolean startOtaUpgrade(){

		// Without a cached ProtocolProperty, no upgrade is started and false is returned.
		Optional<Property> protocolProperty = getCachedProperty("ProtocolProperty");

		if (protocolProperty.isPresent()) {
			Property p = protocolProperty.get();
			JsonParser parser = new JsonParser();
			// Parsing happens before the try block, so malformed property JSON escapes as an
			// exception instead of returning false.
			JsonObject jsonObject = parser.parse(p.getValue()).getAsJsonObject();

			try {

				Optional<OTAServerHandler> otaServerHandler = getOtaServerHandler();

				if( !otaServerHandler.isPresent())
					return false;

				// nodeId, eui and endpointId are hex strings in the property JSON, converted to
				// bytes or a short before being wrapped in serial types. The remaining arguments
				// are fixed values passed on every call.
				otaServerHandler.get().sendImageNotify(new NodeId(SerialUtil.hexStringToMSBByteArray(jsonObject.get("nodeId").getAsString())),
						new IEEEAddress(SerialUtil.hexStringToMSBByteArray(jsonObject.get("eui").getAsString())),
						new UInt8(SerialUtil.hexStringToShort(jsonObject.get("endpointId").getAsString())),
						new UInt8((short) 0), new UInt8((short) 1), new UInt16(0), new UInt32(0L));
				return true;
			} catch (final ClassCastException error) {
				// A device model that cannot reach a serial OTA handler through the casts in
				// getOtaServerHandler is reported as an unsupported operation.
				LOG.error("", error);
				throw new UnsupportedOperationException();
			}catch (final NullPointerException error) {
				// A missing JSON key gives null from JsonObject.get, and the resulting
				// NullPointerException is logged and reported as false.
				LOG.error("", error);
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean abortOtaUpgrade(){

		Optional<Property> protocolProperty = getCachedProperty("ProtocolProperty");

		// Short-circuits to false when no ProtocolProperty is cached, so abortUpgrade never sees
		// an absent property.
		return protocolProperty.isPresent() && abortUpgrade(protocolProperty.get());
	}

	/**
	 * Aborts the device's upgrade by the IEEE address taken from the property's "eui". The
	 * exception handling matches startOtaUpgrade: a cast failure throws
	 * UnsupportedOperationException and a missing key returns false.
	 */
	private boolean abortUpgrade(final Property protocolProperty) {

		Objects.requireNonNull(protocolProperty);

		JsonParser parser = new JsonParser();
		JsonObject jsonObject = parser.parse(protocolProperty.getValue()).getAsJsonObject();

		try {
			Optional<OTAServerHandler> otaServerHandler = getOtaServerHandler();

			if( !otaServerHandler.isPresent())
				return false;

			// Only the EUI identifies the device to abort, unlike startOtaUpgrade, which also
			// sends node and endpoint IDs.
			otaServerHandler.get().abortUpgrade(new IEEEAddress(SerialUtil.hexStringToMSBByteArray(jsonObject.get("eui").getAsString())));
			return true;
		} catch (final ClassCastException error) {
			LOG.error("", error);
			throw new UnsupportedOperationException();
		}catch (final NullPointerException error) {
			LOG.error("", error);
			return false;
		}

	}

	@Override
	public CompletableFuture<String> getManufacturerName() {
		// These three getters return the inherited property lookups for the named keys, so their
		// results depend on what the base class has stored under those names.
		return getPropertyValue("ManufacturerName");
	}

	@Override
	public CompletableFuture<String> getHardwareVersion() {
		return getPropertyValue("HWVersion");
	}

	@Override
	public CompletableFuture<String> getModelNumber() {
		return getPropertyValue("ModelIdentifier");
	}

	/**
	 * Sends command ID 0x00 on cluster 0x0004 as a cluster-specific, client-to-server frame with
	 * default response disabled, and returns the raw reply string. With no cached
	 * ProtocolProperty, or on any exception, it returns a future failed with an empty-message
	 * Throwable.
	 */
	public CompletableFuture<String> addGroup(int groupID, String groupName)
	{
		try {
			// The five group methods below share this header layout and differ only in command ID
			// and payload.
			Optional<Property> protocolProperty = getCachedProperty("ProtocolProperty");

			if (protocolProperty.isPresent()) {
				Property p = protocolProperty.get();
				JsonParser parser = new JsonParser();
				JsonObject jsonObject = parser.parse(p.getValue()).getAsJsonObject();

				ZCLUnicastMessage.ZCLUnicastMessageBuilder builder = new ZCLUnicastMessage
						.ZCLUnicastMessageBuilder();

				builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
				builder.setProtocolName("zigbee");
				builder.setProtocolVersion(3);
				builder.setMessageType(MessageType.ZCL_UNICAST);
				builder.setNodeID(jsonObject.get("nodeId").getAsString());
				builder.setEndpointID(jsonObject.get("endpointId").getAsString());
				builder.setClusterID("0x0004");
				builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8());
				// Even though the frame control disables the default response, the response
				// options still ask for a ZCL response.
				ZigBee.FrameControlBuilder frameControlBuilder = new ZigBee.FrameControlBuilder();
				Bitmap8 frameControl = frameControlBuilder
						.clusterSpecificCommand()
						.clientToServer()
						.disableDefaultResponse()
						.create();
				builder.setFrameControl(frameControl);
				builder.setCommandID("0x00");
				// The group ID is encoded as a UInt16 and then hex-encoded without separators. The
				// name's CharacterString bytes are appended right after it as one hex string.
				String groupIdStr = SerialUtil.toHexString(new UInt16(groupID).getBytes(), false, false);
				String groupNameStr = SerialUtil.toHexString(new CharacterString(groupName).getBytes(), false, false);
				// The hex payload gets a "0x" prefix here, while viewGroup sends its hex without
				// one.
				builder.setPayload("0x" + groupIdStr + groupNameStr);
				ZCLUnicastMessage message = builder.build();
				return sendProtocolMessage(message.toJson());
			}
		}catch (Exception ex) {
			LOG.error("addGroup error", ex);
		}

		// Reached both when the property is missing and when the try block threw. The empty
		// message gives callers no detail, and the cause appears only in the log.
		CompletableFuture<String> c = new CompletableFuture<>();
		c.completeExceptionally(new Throwable(""));
		return c;
	}

	/**
	 * Same frame as addGroup but with command ID 0x05, and the same group ID plus name payload.
	 * The failure handling is also the same: a failed future with an empty message.
	 */
	public CompletableFuture<String> addGroupIfIdentifying(int groupID, String groupName)
	{
		try {
			Optional<Property> protocolProperty = getCachedProperty("ProtocolProperty");

			if (protocolProperty.isPresent()) {
				Property p = protocolProperty.get();
				JsonParser parser = new JsonParser();
				JsonObject jsonObject = parser.parse(p.getValue()).getAsJsonObject();

				ZCLUnicastMessage.ZCLUnicastMessageBuilder builder = new ZCLUnicastMessage
						.ZCLUnicastMessageBuilder();

				builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
				builder.setProtocolName("zigbee");
				builder.setProtocolVersion(3);
				builder.setMessageType(MessageType.ZCL_UNICAST);
				builder.setNodeID(jsonObject.get("nodeId").getAsString());
				builder.setEndpointID(jsonObject.get("endpointId").getAsString());
				builder.setClusterID("0x0004");
				builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8());
				ZigBee.FrameControlBuilder frameControlBuilder = new ZigBee.FrameControlBuilder();
				Bitmap8 frameControl = frameControlBuilder
						.clusterSpecificCommand()
						.clientToServer()
						.disableDefaultResponse()
						.create();
				builder.setFrameControl(frameControl);
				builder.setCommandID("0x05");
				String groupIdStr = SerialUtil.toHexString(new UInt16(groupID).getBytes(), false, false);
				String groupNameStr = SerialUtil.toHexString(new CharacterString(groupName).getBytes(), false, false);
				builder.setPayload("0x" + groupIdStr + groupNameStr);
				ZCLUnicastMessage message = builder.build();
				return sendProtocolMessage(message.toJson());
			}
		}catch (Exception ex) {
			LOG.error("addGroupIfIdentifying error", ex);
		}

		CompletableFuture<String> c = new CompletableFuture<>();
		c.completeExceptionally(new Throwable(""));
		return c;
	}

	/**
	 * Sends command ID 0x03 with only the hex-encoded UInt16 group ID as payload, prefixed with
	 * "0x". It fails the same way as the other group methods.
	 */
	public CompletableFuture<String> removeGroup(int groupId)
	{
		try {
			Optional<Property> protocolProperty = getCachedProperty("ProtocolProperty");

			if (protocolProperty.isPresent()) {
				Property p = protocolProperty.get();
				JsonParser parser = new JsonParser();
				JsonObject jsonObject = parser.parse(p.getValue()).getAsJsonObject();

				ZCLUnicastMessage.ZCLUnicastMessageBuilder builder = new ZCLUnicastMessage
						.ZCLUnicastMessageBuilder();

				builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
				builder.setProtocolName("zigbee");
				builder.setProtocolVersion(3);
				builder.setMessageType(MessageType.ZCL_UNICAST);
				builder.setNodeID(jsonObject.get("nodeId").getAsString());
				builder.setEndpointID(jsonObject.get("endpointId").getAsString());
				builder.setClusterID("0x0004");
				builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8());
				ZigBee.FrameControlBuilder frameControlBuilder = new ZigBee.FrameControlBuilder();
				Bitmap8 frameControl = frameControlBuilder
						.clusterSpecificCommand()
						.clientToServer()
						.disableDefaultResponse()
						.create();
				builder.setFrameControl(frameControl);
				builder.setCommandID("0x03");
				String payloadStr = SerialUtil.toHexString(new UInt16(groupId).getBytes(), false, false);
				builder.setPayload("0x" + payloadStr);
				ZCLUnicastMessage message = builder.build();
				return sendProtocolMessage(message.toJson());
			}
		}catch (Exception ex) {
			LOG.error("removeGroup error", ex);
		}

		CompletableFuture<String> c = new CompletableFuture<>();
		c.completeExceptionally(new Throwable(""));
		return c;
	}

	/**
	 * Sends command ID 0x02 with the literal payload string "0" instead of a hex-encoded group
	 * list, and returns the raw reply string.
	 */
	public CompletableFuture<String> getGroupMembership()
	{
		try {
			Optional<Property> protocolProperty = getCachedProperty("ProtocolProperty");

			if (protocolProperty.isPresent()) {
				Property p = protocolProperty.get();
				JsonParser parser = new JsonParser();
				JsonObject jsonObject = parser.parse(p.getValue()).getAsJsonObject();

				ZCLUnicastMessage.ZCLUnicastMessageBuilder builder = new ZCLUnicastMessage
						.ZCLUnicastMessageBuilder();

				builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
				builder.setProtocolName("zigbee");
				builder.setProtocolVersion(3);
				builder.setMessageType(MessageType.ZCL_UNICAST);
				builder.setNodeID(jsonObject.get("nodeId").getAsString());
				builder.setEndpointID(jsonObject.get("endpointId").getAsString());
				builder.setClusterID("0x0004");
				builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8());
				ZigBee.FrameControlBuilder frameControlBuilder = new ZigBee.FrameControlBuilder();
				Bitmap8 frameControl = frameControlBuilder
						.clusterSpecificCommand()
						.clientToServer()
						.disableDefaultResponse()
						.create();
				builder.setFrameControl(frameControl);
				builder.setCommandID("0x02");
				builder.setPayload("0");
				ZCLUnicastMessage message = builder.build();
				return sendProtocolMessage(message.toJson());
			}
		}catch (Exception ex) {
			LOG.error("getGroupMembership error", ex);
		}

		CompletableFuture<String> c = new CompletableFuture<>();
		c.completeExceptionally(new Throwable(""));
		return c;
	}

	/**
	 * Sends command ID 0x01 with the hex-encoded UInt16 group ID. It returns the reply string, or
	 * a failed future with an empty message when the property is missing or an exception is
	 * thrown.
	 */
	public CompletableFuture<String> viewGroup(int groupId)
	{
		try {
			Optional<Property> protocolProperty = getCachedProperty("ProtocolProperty");

			if (protocolProperty.isPresent()) {
				Property p = protocolProperty.get();
				JsonParser parser = new JsonParser();
				JsonObject jsonObject = parser.parse(p.getValue()).getAsJsonObject();

				ZCLUnicastMessage.ZCLUnicastMessageBuilder builder = new ZCLUnicastMessage
						.ZCLUnicastMessageBuilder();

				builder.setGatewayAPIVersion(GatewayClient.getApiVersion());
				builder.setProtocolName("zigbee");
				builder.setProtocolVersion(3);
				builder.setMessageType(MessageType.ZCL_UNICAST);
				builder.setNodeID(jsonObject.get("nodeId").getAsString());
				builder.setEndpointID(jsonObject.get("endpointId").getAsString());
				builder.setClusterID("0x0004");
				builder.setResponseOptions(ZigBee.FrameConstants.RESPONSE_OPTIONS_ZCL_RESPONSE.toBitmap8());
				ZigBee.FrameControlBuilder frameControlBuilder = new ZigBee.FrameControlBuilder();
				Bitmap8 frameControl = frameControlBuilder
						.clusterSpecificCommand()
						.clientToServer()
						.disableDefaultResponse()
						.create();
				builder.setFrameControl(frameControl);
				builder.setCommandID("0x01");
				String payloadStr = SerialUtil.toHexString(new UInt16(groupId).getBytes(), false, false);
				builder.setPayload(payloadStr);
				ZCLUnicastMessage message = builder.build();
				return sendProtocolMessage(message.toJson());
			}
		}catch (Exception ex) {
			LOG.error("viewGroup error", ex);
		}

		CompletableFuture<String> c = new CompletableFuture<>();
		c.completeExceptionally(new Throwable(""));
		return c;
	}
}
