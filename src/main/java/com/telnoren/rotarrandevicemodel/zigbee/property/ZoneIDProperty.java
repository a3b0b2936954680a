/*
 * Shows the IAS zone id attribute as a decimal number. parseParameter returns null for every
 * input, so no record is ever built from a write parameter.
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
import com.telnoren.serial.types.UInt8;

import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.cluster.IASZone;

/**
 * The zone id the CIE gave the IAS zone, as a decimal number, read-only.
 */
public class ZoneIDProperty extends AttributeProperty {

  public static final String NAME = IASZone.Attribute.ZONE_ID.toString();
  /**
   * Published as an integer property even though the stored value is a UInt8.
   */
  public static final String TYPE = PropertyNames.INTEGER_TYPE_NAME;
  public static final AttributeID ATTRIBUTE_ID = IASZone.Attribute.ZONE_ID.getAttributeID();

  public ZoneIDProperty(final AttributeRecord attributeRecord, final DeviceModel deviceModel, final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder, final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(NAME, TYPE, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }

  @Override
  protected String toString(AttributeRecord attributeRecord) {
    final AZigBeeType value = attributeRecord.attribute.getValue();
    // The value must be a UInt8, and its getValue result is printed in decimal: raw 0x0A reads as
    // 10, and no value gives an empty string.
    return value == null ? "" : String.valueOf(((UInt8) value).getValue());
  }

  @Override
  protected AttributeRecord parseParameter(String parameter) throws InvalidParameterException {
    // The parameter is never read, so any input, including null, gives the same null result.
    return null;    // Read Only property
  }
}
