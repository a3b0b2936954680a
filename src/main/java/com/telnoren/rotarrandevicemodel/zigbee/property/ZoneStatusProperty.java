/*
 * Renders the IAS Zone status bitmap as JSON and keeps it current along two paths. Attribute
 * records go through toString, and Zone Status Change Notification commands go through
 * handlePropertyCommand. Both paths build the text with toJson, so a report and a notification
 * carrying the same bits produce identical strings. The notification path compares the new string
 * with the shared cacheValue and calls the update consumer only when it differs.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.google.gson.JsonObject;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.CommandRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.PropertyNames;
import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap16;

import java.util.Arrays;
import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.cluster.IASZone;

/**
 * The IAS zone status, read-only, as a JSON object with one member per status bit, e.g.
 * {"alarm1":"Opened","alarm2":"Closed",...}. A Zone Status Change Notification from the node
 * updates it as a report does.
 */
public class ZoneStatusProperty extends AttributeProperty implements PropertyCommandHandler {

  public static final String NAME = IASZone.Attribute.ZONE_STATUS.toString();
  public static final String TYPE = PropertyNames.JSON_TYPE_NAME;
  public static final AttributeID ATTRIBUTE_ID = IASZone.Attribute.ZONE_STATUS.getAttributeID();

  public ZoneStatusProperty(final AttributeRecord attributeRecord, final DeviceModel deviceModel, final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder, final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(NAME, TYPE, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }

  @Override
  protected String toString(AttributeRecord attributeRecord) {
    final AZigBeeType value = attributeRecord.attribute.getValue();
    // A record without a value yields an empty string instead of JSON. Any other value must be a
    // Bitmap16 for the cast to succeed.
    return value == null ? "" : toJson((Bitmap16) value);
  }

  private static String toJson(Bitmap16 zoneStatus) {
    final JsonObject json = new JsonObject();
    for (IASZone.ZoneStatus status : IASZone.ZoneStatus.getZoneStatuses()) {
      // Each status from getZoneStatuses adds one member, taking its triggered or not-triggered
      // text according to its own bit number in the bitmap.
      json.addProperty(status.toString(), zoneStatus.isBitSet(status.getBitNumber()) ? status.getTriggeredValue() : status.getNotTriggeredValue());
    }
    return gson.toJson(json);
  }

  @Override
  protected AttributeRecord parseParameter(String parameter) throws InvalidParameterException {
    // Every parameter maps to null, so no attribute record is ever built for a write.
    return null;    // Read Only property
  }

  /**
   * The notification's payload starts with the 16-bit zone status.
   */
  @Override
  public void handlePropertyCommand(CommandRecord record) {
    // Only a notification from the IAS Zone cluster with at least two payload bytes is handled.
    // Any other command, or a shorter payload, leaves the cache and the consumer untouched.
    if (record.clusterId.getValue() == IASZone.ID
        && record.commandId == IASZone.CommandGenerated.ZONE_STATUS_CHANGE_NOTIFICATION.getCommandID()
        && record.payload.length >= 2) {
      // Only the first two payload bytes are copied, so any later fields of the notification never
      // reach the Bitmap16.
      final String value = toJson(new Bitmap16(Arrays.copyOf(record.payload, 2)));
      // getAndSet stores the new JSON and returns the previous value in one step. A repeated
      // identical notification therefore triggers no update.
      if (!value.equals(cacheValue.getAndSet(value))) {
        updateConsumer.accept(this);
      }
    }
  }
}
