/*
 * Exposes a node's level control current level as a percentage and sets it by sending a Move to
 * Level command rather than writing the attribute. Reads scale the raw 0-254 level to 0-100.
 * Writes parse either a bare number or a JSON object and check the ranges. They then scale back to
 * 0-254 and hand the command to the command builder, along with the target node, its endpoint and
 * the local endpoint stored at construction.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.WritePropertyResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.PropertyNames.LevelPropertyInfo;
import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.cluster.LevelControl;

/**
 * The current level as a percentage (0-100; 0-254 on the wire). A write sends Move to Level from
 * the local endpoint; it takes a percentage, or {"value": percentage, "time": tenths of a second}.
 */
public class LevelControlProperty extends AttributeProperty {

  public static final String NAME = LevelPropertyInfo.NAME.toString();
  public static final String TYPE = LevelPropertyInfo.TYPE.toString();
  public static final AttributeID ATTRIBUTE_ID = LevelControl.Attribute.CURRENT_LEVEL.getAttributeID();
  /**
   * Raw level that maps to 100 percent. It is a double so that both scalings are done in floating
   * point.
   */
  private static final double MAX_LEVEL = 254.0;

  /**
   * Endpoint on this side that Move to Level is sent from; it is never null once construction
   * succeeds.
   */
  private final UInt8 localEndpoint;

  public LevelControlProperty(final AttributeRecord attributeRecord, final DeviceModel deviceModel, final UInt8 localEndpoint, final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder, final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(NAME, TYPE, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
    // The check comes after super because Java requires super to run first. A missing endpoint
    // fails here rather than at the first write.
    if (localEndpoint == null) {
      throw new IllegalArgumentException("No Local Endpoint To Send Level Commands From");
    }
    this.localEndpoint = localEndpoint;
  }

  @Override
  protected String toString(AttributeRecord attributeRecord) {
    final AZigBeeType value = attributeRecord.attribute.getValue();
    if (value == null) {
      return "";
    }
    final short level = ((UInt8) value).getValue();
    // Example: raw 127 gives 127 * 100 / 254.0 = 50.0, shown as 50, and raw 254 gives 100. The
    // invalid marker reads as Unknown instead of a number.
    return level == UInt8.INVALID_VALUE ? "Unknown" : String.valueOf(Math.round(level * 100 / MAX_LEVEL));
  }

  @Override
  protected AttributeRecord parseParameter(String parameter) throws InvalidParameterException {
    return null;    // Written through commands
  }

  @Override
  public DialogueRecord buildWriteProperty(WritePropertyResult propertyRecord) throws InvalidParameterException {
    final int percentage;
    final int time;
    try {
      final JsonElement element = JsonParser.parseString(propertyRecord.writeProperty);
      // A bare value such as 50 is not a JSON object, so object stays null and the element itself
      // is read as the percentage.
      final JsonObject object = element.isJsonObject() ? element.getAsJsonObject() : null;
      percentage = object == null ? element.getAsInt() : object.get(LevelPropertyInfo.PERCENTAGE_VALUE.toString()).getAsInt();
      // Time defaults to 0 when the input is a bare number or when the object has no time key.
      time = object == null || !object.has(LevelPropertyInfo.TRANSITION_TIME.toString()) ? 0 : object.get(LevelPropertyInfo.TRANSITION_TIME.toString()).getAsInt();
    } catch (RuntimeException ex) {
      throw new InvalidParameterException("Invalid Level: '" + propertyRecord.writeProperty + "'", ex);
    }
    if (percentage < 0 || percentage > 100 || time < 0 || time > 0xFFFF) {
      throw new InvalidParameterException("Level Must Be 0-100 And Time 0-65535: '" + propertyRecord.writeProperty + "'");
    }
    // The product is truncated, not rounded: 50 gives 127.0 and so 127, 33 gives 83.82 and so 83,
    // and 100 gives 254.
    final UInt8 level = new UInt8((short) (percentage / 100.0 * MAX_LEVEL));
    final NodeId nodeId = attributeRecord.clusterDescriptor.simpleDescriptor.nodeDescriptor.getID(NodeId.class).get();
    // The completion callback does nothing with its record; the caller only receives the
    // DialogueRecord returned by the builder.
    return commandBuilder.sendLevelControlMoveToLevelUnicast(nodeId, attributeRecord.clusterDescriptor.simpleDescriptor.endpointId, localEndpoint,
        level, new UInt16(time), false, record -> { });
  }
}
