/*
 * Represents a Zigbee group, kept as a numeric group ID, a name and a set of member device IDs,
 * and sends commands to the group through gateway devices. Membership changes are asynchronous
 * group requests to a single device. The status byte and the two-byte group ID in the response
 * decide whether the local ID set changes and whether the listener gets an UPDATE GroupEvent.
 * Property reads and writes resolve the attribute through the information service and multicast a
 * ZCL frame for the group ID through every gateway device. When all of those calls finish, they
 * gather each connected member's cached value. sendProtocolMessage builds a multicast frame from a
 * caller-supplied request and sends it through one gateway device.
 */
package com.telnoren.gatewayapi;

import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.Property;
import com.telnoren.gatewayapi.entity.ZigbeeDevice;
import com.telnoren.gatewayapi.event.group.GroupEvent;
import com.telnoren.gatewayapi.event.group.GroupEventStatus;
import com.telnoren.gatewayapi.exception.ExceptionCode;
import com.telnoren.gatewayapi.exception.ExceptionUtils;
import com.telnoren.gatewayapi.exception.InvalidInputException;
import com.telnoren.rotarrandevicemodel.jsonsupport.MessageType;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLMulticastMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZCLResponseMessage;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZigBeeMessage;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.ZCLStatusEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.utilities.SerialUtil;
import belrarix.zigbee.Attribute;
import belrarix.zigbee.Cluster;
import belrarix.zigbee.Type;
import belrarix.zigbee.ZigBee;
import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.exception.InvalidValueException;

/**
 * Implements the group interface to query, configure or command devices.
 */
class ZigbeeGroup implements Group {

	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * Fixed at construction; placed in every multicast message and compared with the group ID
	 * decoded from device responses.
	 */
	private final int groupID;

	/**
	 * The caller's collection is stored as is. It is changed in place by addDeviceID,
	 * removeDeviceID and the completion handlers of the membership methods, and getDeviceIDs
	 * exposes a read-only view of this same collection.
	 */
	private final Collection<String> deviceIDs;

	/**
	 * Changed only by changeName.
	 */
	private String groupName;

	/**
	 * Called with an UPDATE event after a rename and after each confirmed membership change.
	 */
	private Consumer<GroupEvent> triggerListeners;
	
	/**
	 * Queried on each multicast call, so the set of gateways used is whatever it returns at that
	 * moment.
	 */
	private Supplier<Collection<ZigbeeDevice>> gatewayDeviceSupplier;
	
	/**
	 * Searched on every getDevice lookup, so member resolution reflects the devices connected at
	 * call time.
	 */
	private Supplier<Collection<ZigbeeDevice>> connectedDeviceSupplier;
	
	/**
	 * Maps property names to ZCL attributes and converts string values into Zigbee typed values.
	 */
	private ZigBeeInformationService service;

	/**
	 * Constructor
	 * 
	 * @param deviceIDs       devices to initialize with
	 * @param groupID         group ID
	 * @param groupName       group name
	 * @param triggerListener responsible for sending event listeners when the
	 *                        group or device's attribute changes
	 */
	protected ZigbeeGroup(Collection<String> deviceIDs, int groupID, String groupName,
			Consumer<GroupEvent> triggerListener, Supplier<Collection<ZigbeeDevice>> gatewayDeviceSupplier, Supplier<Collection<ZigbeeDevice>> connectedDeviceSupplier, 
			ZigBeeInformationService service) {
		// The listener, suppliers and service are checked for null, but deviceIDs and groupName
		// are not.
		this.deviceIDs = deviceIDs;
		this.groupID = groupID;
		this.groupName = groupName;
		this.triggerListeners = Objects.requireNonNull(triggerListener);
		this.gatewayDeviceSupplier = Objects.requireNonNull(gatewayDeviceSupplier);
		this.connectedDeviceSupplier = Objects.requireNonNull(connectedDeviceSupplier);
		this.service =  Objects.requireNonNull(service);
	}

	/**
	 * Returns false and leaves the collection unchanged for an ID that is already present.
	 */
	protected boolean addDeviceID(String id) {
		if (deviceIDs.contains(id)) {
			return false;
		}
		deviceIDs.add(id);
		return true;
	}

	/**
	 * Returns false when the ID is absent; otherwise removes it and returns true.
	 */
	protected boolean removeDeviceID(String id) {
		if (!deviceIDs.contains(id)) {
			return false;
		}
		deviceIDs.remove(id);
		return true;
	}

	@Override
	public Collection<String> getDeviceIDs() {
		// The view is read-only but still reflects later membership changes.
		return Collections.unmodifiableCollection(this.deviceIDs);
	}

	@Override
	public int getGroupID() {
		return groupID;
	}

	@Override
	public String getGroupName() {
		return this.groupName;
	}

	/**
	 * Returns a collection of devices in the group
	 * 
	 * @return - a collection of devices
	 */
	public Collection<Device> getDevices() {
		// IDs whose device is not currently connected are logged and skipped, so the result can be
		// smaller than getDeviceIDs.
		Collection<Device> devices = new ArrayList<Device>(deviceIDs.size());

		for (String deviceID : deviceIDs) {
			Optional<ZigbeeDevice> deviceOptional = getDevice(deviceID);
			if (deviceOptional.isPresent()) {
				devices.add(deviceOptional.get());
			} else {
				LOG.error("Unable to get device " + deviceID);
			}
		}
		return devices;
	}

	@Override
	public boolean changeName(String newName) {
		// A null name is rejected before any change. Listeners are notified synchronously, and
		// true is returned in every other case.
		Objects.requireNonNull(newName, "Name cannot be null");
		groupName = newName;
		triggerListeners.accept(new GroupEvent(GroupEventStatus.UPDATE, this));
		return true;
	}

	@Override
	public CompletableFuture<Boolean> assignDevice(Device device) {
		Objects.requireNonNull(device);
		// The cast requires a ZigbeeDevice; any other Device implementation fails here with
		// ClassCastException.
		ZigbeeDevice zigbeeDevice = (ZigbeeDevice) device;

		// handle runs on both success and failure; a failure is logged and rethrown wrapped, so
		// the returned future completes exceptionally.
		return zigbeeDevice.addGroup(groupID, groupName).handle((result, error) -> {
			if (error != null) {
				LOG.error("Fail to assign device to group " + groupName);
				throw new CompletionException(error);
			}

			// The first message is parsed generically so its type can be checked before it is
			// treated as a ZCL response.
			ZigBeeMessage zigBeeMessage = ZigBeeMessage.fromJSONArray(result).get(0);

			// A default response yields false and leaves membership unchanged.
			if (zigBeeMessage.getMessageType().equals(MessageType.DEFAULT_RESPONSE)) {
				// TODO: handle this difference
				return false;
			}
			
			ZCLResponseMessage msg = (ZCLResponseMessage) ZCLResponseMessage.fromJSONArray(result).get(0);
			byte[] responsePayload = msg.getPayload().getValue();
			
			// Byte 0 of the payload is the ZCL status, and bytes 1 and 2 are decoded by UInt16
			// into the group ID the device reports. For example, a decoded 7 with SUCCESS adds the
			// device only if groupID is also 7.
			ZCLStatusEnum.ConcreteZCLStatusEnum statusEnum = ZCLStatusEnum.ConcreteZCLStatusEnum.get(responsePayload[0]);
			byte[] groupIDba = {responsePayload[1], responsePayload[2]};
			UInt16 groupIDuInt16 = new UInt16(); groupIDuInt16.setBytes(groupIDba);
			int assignedGroupID = groupIDuInt16.getValue(); 
			
			
			// Only SUCCESS with a matching group ID changes state. Every other outcome, including
			// statuses not listed here, ends in false.
			switch (statusEnum) {
			case SUCCESS:
					if (assignedGroupID == groupID) {
						// Membership is recorded only after the device confirms this group ID, and
						// the listener is notified afterwards.
						deviceIDs.add(device.getID());
						triggerListeners.accept(new GroupEvent(GroupEventStatus.UPDATE, this));
						return true;
					}
					else {
						LOG.error("Assign device to an incorrect group.");
						break;
					}
			// Both DUPLICATE_EXISTS and INSUFFICIENT_SPACE are logged only; the local set is not
			// touched.
			case DUPLICATE_EXISTS:
					LOG.error("Device already exists in the group " + groupName);
					break;
			case INSUFFICIENT_SPACE:
					LOG.error("Insufficient space on the device " + device.getID());
					break;
			}
			return false;
		});
	}

	@Override
	public CompletableFuture<Boolean> removeDevice(Device device) {
		Objects.requireNonNull(device);
		ZigbeeDevice zigbeeDevice = (ZigbeeDevice) device;

		// Follows the same decoding as assignDevice. SUCCESS with a matching ID removes the device
		// ID and notifies, while NOT_FOUND or any other status returns false.
		return zigbeeDevice.removeGroup(groupID).handle((result, error) -> {
			if (error != null) {
				LOG.error("Fail to remove device from group " + groupName);
				throw new CompletionException(error);
			}
			
			ZCLResponseMessage msg = (ZCLResponseMessage) ZCLResponseMessage.fromJSONArray(result).get(0);
			byte[] responsePayload = msg.getPayload().getValue();
			
			ZCLStatusEnum.ConcreteZCLStatusEnum statusEnum = ZCLStatusEnum.ConcreteZCLStatusEnum.get(responsePayload[0]);
			byte[] groupIDba = {responsePayload[1], responsePayload[2]};
			UInt16 groupIDuInt16 = new UInt16(); groupIDuInt16.setBytes(groupIDba);
			int removedGroupID = groupIDuInt16.getValue(); 
				
			
			switch (statusEnum) {
			case SUCCESS:
				if (removedGroupID == groupID) {
					deviceIDs.remove(device.getID());
					triggerListeners.accept(new GroupEvent(GroupEventStatus.UPDATE, this));
					return true;
				}
				else {
					LOG.error("Remove from an incorrect group.");
					break;
				}
			case NOT_FOUND:
					LOG.error("Device not found in group " + groupName);
					break;
			}
			return false;
		});
	}

	@Override
	public CompletableFuture<Boolean> assignDeviceIfIdentifying(Device device) {
		Objects.requireNonNull(device);
		ZigbeeDevice zigbeeDevice = (ZigbeeDevice) device;

		// This runs in two stages. The result of the conditional add is discarded, and the
		// viewGroup response alone decides the outcome. A failure in either stage reaches the
		// handler as an error.
		return zigbeeDevice.addGroupIfIdentifying(groupID, groupName).thenCompose(result -> {
			return zigbeeDevice.viewGroup(groupID);
		}).handle((result, error) -> {
			if (error != null) {
				LOG.error("Fail to assign device to group " + groupName);
				throw new CompletionException(error);
			}
			
			ZCLResponseMessage msg = (ZCLResponseMessage) ZCLResponseMessage.fromJSONArray(result).get(0);
			byte[] responsePayload = msg.getPayload().getValue();
			
			ZCLStatusEnum.ConcreteZCLStatusEnum statusEnum = ZCLStatusEnum.ConcreteZCLStatusEnum.get(responsePayload[0]);
			byte[] groupIDba = {responsePayload[1], responsePayload[2]};
			UInt16 groupIDuInt16 = new UInt16(); groupIDuInt16.setBytes(groupIDba);
			int assignedGroupID = groupIDuInt16.getValue(); 
			
			// SUCCESS for this group with a new member adds the member, notifies and returns true.
			// An existing member is logged and falls through to the final log. A mismatched ID
			// returns false. NOT_FOUND reaches the final log. Any other status returns false
			// silently.
			switch (statusEnum) {
			case SUCCESS:	
				if (assignedGroupID == groupID && !this.deviceIDs.contains(device.getID())) {
					deviceIDs.add(device.getID());
					triggerListeners.accept(new GroupEvent(GroupEventStatus.UPDATE, this));
					return true;
				}
				else if (this.deviceIDs.contains(device.getID())) {
					LOG.error("Device already in group " + groupName);
					break;
				} else {
					LOG.error("Assign device to an incorrect group.");
					return false;
				}
			case NOT_FOUND:
				break;
			default:
				return false;
			}
			LOG.error("Fail to assign device to group " + groupName);
			return false;
		});
	}

	/**
	 * ZigbeeGroup implements the multicasting of a ZCL WriteAttributes Request
	 * command.
	 */
	@Override
	public CompletableFuture<Map<String, Property>> updateProperty(Property property) {
		// A null property is rejected synchronously, not through the returned future.
		if (property == null) {
			throw new IllegalArgumentException("Property cannot be null");
		}

		final String propertyName = property.getName();
		final String propertyValue = property.getValue();

		// Only the name is required; a null value is passed to getZigBeeValue unchanged.
		Objects.requireNonNull(propertyName);

		// Filled inside the completion handler, with one entry per connected member that has a
		// cached value.
		final Map<String, Property> propertyMap = new HashMap<>();

		// Obtain the gateway devices
		Collection<ZigbeeDevice> gatewayDevices = this.gatewayDeviceSupplier.get();

		// One slot per gateway device. The loop below fills every slot, storing a failed future
		// when a call throws, so allOf never sees a null entry.
		@SuppressWarnings("unchecked")
		CompletableFuture<String>[] completableFutures = new CompletableFuture[gatewayDevices.size()];

		// An unknown property name leads to the else branch, which throws an UNSUPPORTED
		// completion exception synchronously.
		Optional<Attribute> attributeOpt = service.getAttribute(propertyName);

		if (attributeOpt.isPresent()) {
			Attribute attribute = attributeOpt.get();
			Cluster cluster = attribute.getCluster();
			ClusterID clusterID = cluster.getClusterID();
			AttributeID attributeID = attribute.getAttributeID();

			Type attributeType = attribute.getType();

			// Build the payload for the ZCL multicast write attributes command
			byte[] attributeIDBA = attributeID.getBytes();

			byte[] dataType = { attributeType.getTypeID() };

			// Stays empty when the service returns no value, so the payload then holds only the
			// attribute ID and the type byte.
			byte[] attributeValue = {};
			
			String type = attribute.getType().getShortName();
			
			Optional<AnyType> valueOptional = Optional.empty();
			// A value the service cannot convert surfaces as an IllegalArgumentException thrown
			// directly to the caller.
			try {
				valueOptional = this.service.getZigBeeValue(type, propertyValue);
			} catch (InvalidValueException e) {
				LOG.error("Could not retrieve Zigbee value",e);
				throw new IllegalArgumentException(e);
			}
			
			if (valueOptional.isPresent()) {
				
				AnyType actualValue = valueOptional.get();
		
				attributeValue = actualValue.getValue().getBytes();
			}

			// Builds one write record as the attribute ID bytes, then the type byte, then the
			// value bytes. For example, a two-byte ID, one type byte and one value byte make a
			// four-byte payload.
			ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
			
			// OutputStream.write declares IOException, but an in-memory ByteArrayOutputStream does
			// not fail, so the error is only logged.
			try {
				payloadStream.write(attributeIDBA);
				payloadStream.write(dataType);
				payloadStream.write(attributeValue);
			} catch (IOException e) {
				LOG.error(e.getMessage());
			}
			
			OctetString payloadOS = new OctetString();
			payloadOS.setValue(payloadStream.toByteArray());
			

			ZCLMulticastMessage.ZCLMulticastMessageBuilder builder = new ZCLMulticastMessage.ZCLMulticastMessageBuilder();
			builder.setGatewayAPIVersion("2.0.8");
			builder.setProtocolName("zigbee");
			builder.setProtocolVersion(3);

			// The 16-bit group ID addresses the multicast to the group's members.
			builder.setGroupID(new UInt16(groupID));

			Bitmap8 responseOptions = ZigBee.ResponseOption.getOption(ZigBee.ResponseOption.RESPONSE_RECEIVED_BIT_POS);
					
			builder.setResponseOptions(responseOptions);

			ZigBee.FrameControlBuilder frameControlBuilder = new ZigBee.FrameControlBuilder();
			frameControlBuilder.zclGeneralCommand();
			// Client-to-server direction is set only for server-side attributes; otherwise the
			// builder's default direction stands.
			if (attribute.getClusterSide().getCode() == ClusterSideEnum.ConcreteClusterSideEnum.SERVER.getCode()) {
				frameControlBuilder.clientToServer();
			}
			builder.setFrameControl(frameControlBuilder.create());
			
			builder.setClusterID(new ClusterID(clusterID.getValue()));
			builder.setCommandID(ZigBee.ZCLGeneralCommand.WRITE_ATTRIBUTES.getCommandID());

			builder.setPayload(payloadOS);

			ZCLMulticastMessage multicastMessage = builder.build();

			String json = multicastMessage.toJson();
			
			// Produces {"name":"ZCL Multicast Function", "parameters":<json>}. The parameters
			// value is inserted without quotes because it is already JSON.
			String writeAttributesParameter = String.format("{\"%s\":\"%s\", \"%s\":%s}", "name",
					"ZCL Multicast Function", "parameters", json);

			int index = 0;
			// The index is incremented before the call, so inside the catch, index - 1 is the slot
			// of the gateway that failed.
			for (Device gatewayDevice : gatewayDevices) {
				try {
					completableFutures[index++] = gatewayDevice.callFunction(writeAttributesParameter);
				} catch (InvalidInputException e) {
					LOG.error("Could not perform read attribute multicast", e);
					completableFutures[index - 1] = CompletableFuture.failedFuture(e);
				}
			}

			// The map is built from device caches after every gateway call completes, not from the
			// write responses. Any failed call fails the whole future.
			return CompletableFuture.allOf(completableFutures).handle((result, error) -> {

				if (error != null) {
					throw new CompletionException(error);
				}

				// Members that are not connected, or that have no cached value for this property,
				// are left out of the map.
				for (String deviceID : deviceIDs) {

					getDevice(deviceID).ifPresent(d -> {
						Optional<Property> devicePropertyOpt = d.getCachedProperty(propertyName);
						if (devicePropertyOpt.isPresent()) {
							Property deviceProperty = devicePropertyOpt.get();
							propertyMap.put(deviceID, deviceProperty);
						}
					});
				}

				return propertyMap;
			});

		} else {
			throw ExceptionUtils.completionException(ExceptionCode.UNSUPPORTED, "");
		}

	}

	/**
	 * ZigbeeGroup implements the multicasting of a ZCL ReadAttributes Request
	 * command.
	 */
	@Override
	public CompletableFuture<Map<String, Property>> getProperty(String propertyName) {

		// Follows the same path as updateProperty, but sends READ_ATTRIBUTES, and the payload is
		// just the attribute ID.
		Map<String, Property> propertyMap = new HashMap<>();

		// Obtain the gateway devices
		Collection<ZigbeeDevice> gatewayDevices = this.gatewayDeviceSupplier.get();

		@SuppressWarnings("unchecked")
		CompletableFuture<String>[] completableFutures = new CompletableFuture[gatewayDevices.size()];

		// propertyName is passed to the service without a null check here.
		Optional<Attribute> attributeOpt = service.getAttribute(propertyName);
		if (attributeOpt.isPresent()) {
			Attribute attribute = attributeOpt.get();
			Cluster cluster = attribute.getCluster();
			int clusterID = cluster.getClusterID().getValue();
			AttributeID attributeID = attribute.getAttributeID();

			ZCLMulticastMessage.ZCLMulticastMessageBuilder builder = new ZCLMulticastMessage.ZCLMulticastMessageBuilder();
			builder.setGatewayAPIVersion("2.0.8");
			builder.setProtocolName("zigbee");
			builder.setProtocolVersion(3);

			builder.setGroupID(new UInt16(groupID));

			Bitmap8 responseOptions = ZigBee.ResponseOption.getOption(ZigBee.ResponseOption.RESPONSE_RECEIVED_BIT_POS);
					
			builder.setResponseOptions(responseOptions);

			ZigBee.FrameControlBuilder frameControlBuilder = new ZigBee.FrameControlBuilder();
			frameControlBuilder.zclGeneralCommand();
			if (attribute.getClusterSide().getCode() == ClusterSideEnum.ConcreteClusterSideEnum.SERVER.getCode()) {
				frameControlBuilder.clientToServer();
			}
			
			builder.setFrameControl(frameControlBuilder.create());
			builder.setClusterID(new ClusterID(clusterID));
			builder.setCommandID(ZigBee.ZCLGeneralCommand.READ_ATTRIBUTES.getCommandID());

			// The read payload is the attribute ID in wire order, as in the write.
			builder.setPayload(SerialUtil.toHexString(attributeID.getBytes(), false, false));

			ZCLMulticastMessage multicastMessage = builder.build();

			String json = multicastMessage.toJson();

			String readAttributesParameter = String.format("{\"%s\":\"%s\", \"%s\":%s}", "name",
					"ZCL Multicast Function", "parameters", json);

			int index = 0;
			for (Device gatewayDevice : gatewayDevices) {
				try {
					completableFutures[index++] = gatewayDevice.callFunction(readAttributesParameter);
				} catch (InvalidInputException e) {
					LOG.error("Could not perform read attribute multicast", e);
					completableFutures[index - 1] = CompletableFuture.failedFuture(e);
				}
			}

			// As in updateProperty, the returned values come from device caches once all multicast
			// calls have completed.
			return CompletableFuture.allOf(completableFutures).handle((result, error) -> {

				if (error != null) {
					throw new CompletionException(error);
				}

				for (String deviceID : deviceIDs) {

					getDevice(deviceID).ifPresent(d -> {
						Optional<Property> devicePropertyOpt = d.getCachedProperty(propertyName);
						if (devicePropertyOpt.isPresent()) {
							Property property = devicePropertyOpt.get();
							propertyMap.put(deviceID, property);
						}
					});
				}

				return propertyMap;
			});

		} else {
			throw ExceptionUtils.completionException(ExceptionCode.UNSUPPORTED, "");
		}
	}
	
	/**
	 * Scans the connected devices on every call and matches IDs case-insensitively; if several
	 * match, findAny may return any one of them.
	 */
	private Optional<ZigbeeDevice> getDevice(String id) {
		return this.connectedDeviceSupplier.get().stream()
			.filter(device -> device.getID().equalsIgnoreCase(id))
			.findAny();
	}

	@Override
	public CompletableFuture<Object> sendProtocolMessage(Object... functionAndParams) {

		// Only the first argument is used, and it must be a ZigBeeGroupProtocolMessageRequest; any
		// further arguments are ignored.
		if (functionAndParams.length == 0) {
			throw new IllegalArgumentException("Missing Parameters For Protocol Message");
		}
		
		if (!(functionAndParams[0] instanceof ZigBeeGroupProtocolMessageRequest)) {
			throw new IllegalArgumentException("Invalid Parameter Request Object For ZigBee Groups. Requires Type "
					+ ZigBeeGroupProtocolMessageRequest.class.getSimpleName());
		}

		ZigBeeGroupProtocolMessageRequest request = (ZigBeeGroupProtocolMessageRequest) functionAndParams[0];
		
			ZCLMulticastMessage.ZCLMulticastMessageBuilder builder = new ZCLMulticastMessage.ZCLMulticastMessageBuilder();
			builder.setGatewayAPIVersion("2.0.8");
			builder.setProtocolName("zigbee");
			builder.setProtocolVersion(3);

			builder.setGroupID(new UInt16(groupID));

			// The response-received option is set only when the request asks for a response;
			// otherwise the bitmap is empty.
			Bitmap8 responseOptions = request.isRequiresResponse() ? ZigBee.ResponseOption.getOption(ZigBee.ResponseOption.RESPONSE_RECEIVED_BIT_POS) : new Bitmap8();
					
			builder.setResponseOptions(responseOptions);

			ZigBee.FrameControlBuilder frameControlBuilder = new ZigBee.FrameControlBuilder();
			// The general-command bit is set first and then chosen again below from
			// request.isGeneralCommand, so the request's setting decides the frame type.
			frameControlBuilder.zclGeneralCommand();
			if (request.isClientToServer()) {
				frameControlBuilder.clientToServer();
			} else {
				frameControlBuilder.serverToClient();
			}
			
			if (request.isGeneralCommand()) {
				frameControlBuilder.zclGeneralCommand();
			} else {
				frameControlBuilder.clusterSpecificCommand();
			}
			
			builder.setFrameControl(frameControlBuilder.create());
			builder.setClusterID(request.getClusterID());
			builder.setCommandID(request.getCommandID());

			builder.setPayload(request.getPayload());

			ZCLMulticastMessage multicastMessage = builder.build();

			String protocolMessageParameter = String.format("{\"%s\":\"%s\", \"%s\":%s}", "name",
					"ZCL Multicast Function", "parameters", multicastMessage.toJson());
			
			// Obtain the gateway devices
			Collection<ZigbeeDevice> gatewayDevices = this.gatewayDeviceSupplier.get(); 

			// For now just pick one and use this.
			ZigbeeDevice device = gatewayDevices.iterator().next();
			try {
				// Sends through the first gateway returned by the supplier's iterator only;
				// thenApply passes the String result on as an Object.
				return device.callFunction(protocolMessageParameter).thenApply(result -> result);
			} catch (InvalidInputException e) {
				// Input rejected by the gateway device is rethrown synchronously as
				// IllegalArgumentException.
				throw new IllegalArgumentException(e);
			}

	}
}
