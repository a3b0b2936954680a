package com.telnoren.gatewayapi;

import com.telnoren.gatewayapi.entity.Device;
import com.telnoren.gatewayapi.entity.Property;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Group API
 *
 * Component of ZigBee Gateway API used to perform operations on specific
 * groups of devices. This API is used to control the overall operations
 * over the group, such as toggling the group or removing/adding devices
 * to the group.
 */
public interface Group {

  /** Get the devices currently assigned to the group */
  Collection<String> getDeviceIDs();

  /** Get the ZigBee Group ID */
  int getGroupID();

  /** Get the Group Name */
  String getGroupName();

  /** Change the Group Name */
  boolean changeName(String groupName);

  /** Assign the device to the current group */
  CompletableFuture<Boolean> assignDevice(Device device);

  /** Remove the device from the current group */
  CompletableFuture<Boolean> removeDevice(Device device);

  /** Assign the device to the current group if identify is active */
  CompletableFuture<Boolean> assignDeviceIfIdentifying(Device device);

  /** Update a property on all devices in the group */
  CompletableFuture<Map<String,Property>> updateProperty(Property property);

  /** get the property of all devices in the group */
  CompletableFuture<Map<String,Property>> getProperty(String propertyID);

  /**
   * Send protocol message
   *
   * sending a protocol message to the group. The message will
   * include the command as well as the payload associated with
   * the command.
   *
   * @param message
   * @return
   */
  CompletableFuture<Object> sendProtocolMessage(Object... message);

}
