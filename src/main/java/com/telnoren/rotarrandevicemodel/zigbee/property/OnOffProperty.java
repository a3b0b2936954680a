/*
 * Models a node's on/off state as a property that is read from the attribute but changed through
 * commands. Reads print the Boolean attribute value. Writes map the input to the On or Off command
 * and unicast it from the local endpoint to the node's endpoint. Incoming cluster-specific On, Off
 * and Toggle commands from the node write the cached value directly and notify the update consumer
 * only when the value changes.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.CommandRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.WritePropertyResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.PropertyNames;
import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt8;

import java.util.function.Consumer;

import belrarix.zigbee.ZigBee;
import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.cluster.OnOff;

/**
 * The On/Off attribute as "true" or "false". The attribute itself is read-only, so a write sends
 * the On or Off command from the local endpoint; On, Off and Toggle commands from the node update
 * the value.
 */
public class OnOffProperty extends AttributeProperty implements PropertyCommandHandler {

  public static final String NAME = PropertyNames.OnOffPropertyInfo.NAME.toString();
  public static final String TYPE = PropertyNames.OnOffPropertyInfo.TYPE.toString();
  /**
   * ON and OFF are the only write inputs accepted, compared ignoring case. They are also the
   * values that command handling stores in the cache.
   */
  private static final String ON = PropertyNames.OnOffPropertyInfo.ON_VALUE.toString();
  private static final String OFF = PropertyNames.OnOffPropertyInfo.OFF_VALUE.toString();

  private final UInt8 localEndpoint;

  public OnOffProperty(final AttributeRecord attributeRecord, final DeviceModel deviceModel, final UInt8 localEndpoint, final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder, final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(NAME, TYPE, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
    // The check comes after super because super must run first; without an endpoint no command
    // could be sent.
    if (localEndpoint == null) {
      throw new IllegalArgumentException("No Local Endpoint To Send On/Off Commands From");
    }
    this.localEndpoint = localEndpoint;
  }

  @Override
  protected String toString(AttributeRecord attributeRecord) {
    final AZigBeeType value = attributeRecord.attribute.getValue();
    // The value must be the library's Boolean type, written with its full name to avoid a clash
    // with java.lang.Boolean.
    return value == null ? "" : String.valueOf(((com.telnoren.serial.types.Boolean) value).getValue());
  }

  @Override
  protected AttributeRecord parseParameter(String parameter) throws InvalidParameterException {
    return null;    // Written through commands
  }

  @Override
  public DialogueRecord buildWriteProperty(WritePropertyResult propertyRecord) throws InvalidParameterException {
    final OnOff.Command command;
    // equalsIgnoreCase returns false for null, so a missing value falls through to the exception
    // like any other bad input.
    if (ON.equalsIgnoreCase(propertyRecord.writeProperty)) {
      command = OnOff.Command.ON;
    } else if (OFF.equalsIgnoreCase(propertyRecord.writeProperty)) {
      command = OnOff.Command.OFF;
    } else {
      throw new InvalidParameterException("On/Off Value Must Be '" + ON + "' Or '" + OFF + "': '" + propertyRecord.writeProperty + "'");
    }
    final NodeId nodeId = attributeRecord.clusterDescriptor.simpleDescriptor.nodeDescriptor.getID(NodeId.class).get();
    return commandBuilder.sendOnOffUnicast(nodeId, attributeRecord.clusterDescriptor.simpleDescriptor.endpointId, localEndpoint, command.toUInt8(), record -> { });
  }

  @Override
  public void handlePropertyCommand(CommandRecord record) {
    // Frames for other clusters, and frames without the cluster-specific bit set in frame control,
    // are ignored.
    if (record.clusterId.getValue() != OnOff.ID || !record.frameControl.isBitSet(ZigBee.FrameConstants.FRAME_CONTROL_BIT_POS_CLUSTER_COMMAND.toInt())) {
      return;
    }
    final String value;
    if (record.commandId == OnOff.Command.ON.getCommandID()) {
      value = ON;
    } else if (record.commandId == OnOff.Command.OFF.getCommandID()) {
      value = OFF;
    } else if (record.commandId == OnOff.Command.TOGGLE.getCommandID()) {
      // Toggle flips the cached value; anything other than ON, including no cached value, becomes
      // ON.
      value = ON.equals(getCachedValue()) ? OFF : ON;
    } else {
      return;
    }
    // getAndSet stores the new value and returns the old one in a single call, so the consumer
    // fires only on a real change; repeated On commands notify just once.
    if (!value.equals(cacheValue.getAndSet(value))) {
      updateConsumer.accept(this);
    }
  }
}
