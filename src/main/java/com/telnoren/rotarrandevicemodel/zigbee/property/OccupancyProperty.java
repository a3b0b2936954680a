/*
 * Turns the occupancy sensor's Bitmap8 occupancy attribute into one of two words, based on its
 * lowest bit. Only reading is implemented: parseParameter returns null for every input, so no
 * record is built from a write.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.PropertyNames;
import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Bitmap8;

import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.cluster.Occupancy;

/**
 * The occupancy sensor's reading, "occupied" or "unoccupied" from bit 0, read-only.
 */
public class OccupancyProperty extends AttributeProperty {

  public static final String NAME = Occupancy.Attribute.OCCUPANCY.toString();
  public static final String TYPE = PropertyNames.OCCUPANCY_STATUS_TYPE_NAME;
  public static final AttributeID ATTRIBUTE_ID = Occupancy.Attribute.OCCUPANCY.getAttributeID();

  public OccupancyProperty(final AttributeRecord attributeRecord, final DeviceModel deviceModel, final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder, final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(NAME, TYPE, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }

  @Override
  protected String toString(AttributeRecord attributeRecord) {
    final AZigBeeType value = attributeRecord.attribute.getValue();
    // A record with no value yet gives an empty string, as the other properties here do.
    if (value == null) {
      return "";
    }
    // Only bit 0 is tested and the other bits are ignored, so 0x01 and 0x03 read as occupied while
    // 0x00 and 0x02 read as unoccupied. The value must be a Bitmap8, or the cast throws
    // ClassCastException.
    return ((Bitmap8) value).isBitSet(0) ? "occupied" : "unoccupied";
  }

  @Override
  protected AttributeRecord parseParameter(String parameter) throws InvalidParameterException {
    return null;    // Read Only property
  }
}
