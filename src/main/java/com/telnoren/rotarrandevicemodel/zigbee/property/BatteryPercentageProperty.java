/*
 * Read-only property for the power configuration cluster's battery percentage remaining attribute,
 * rendering the raw byte as a number or as Unknown.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.UInt8;

import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.cluster.PowerConfig;

public class BatteryPercentageProperty extends AttributeProperty {

  public static final String NAME = PowerConfig.Attribute.BATTERY_PERCENTAGE_REMAINING.toString();
  public static final String TYPE = "percentage";
  public static final AttributeID ATTRIBUTE_ID = PowerConfig.Attribute.BATTERY_PERCENTAGE_REMAINING.getAttributeID();

  public BatteryPercentageProperty(final AttributeRecord attributeRecord,
                                   final DeviceModel deviceModel,
                                   final DiscoveryBuilder discoveryManager,
                                   final ZigbeeCommandBuilder commandBuilder,
                                   final ZigBeeInformationService zigBeeInformationService,
                                   final Consumer<DeviceProperty> updateConsumer) {
    super(NAME, TYPE, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }

  @Override
  protected String toString(AttributeRecord attributeRecord) {
    // A null value renders as an empty string, which the base class's cache treats as not yet
    // cached.
    final AZigBeeType aZigBeeType = attributeRecord.attribute.getValue();
    String value ="";
    if (aZigBeeType != null) {
      // Assumes the attribute holds a UInt8; any other type throws ClassCastException.
      final UInt8 batteryPercentageRemaining = (UInt8) aZigBeeType;
      // 0xff is reported as Unknown rather than a number.
      if (batteryPercentageRemaining.getValue() == 0xff) {
          value = "Unknown";
      }
      else {
        // Integer division by two drops any half, e.g. 151 gives 75 and 200 gives 100.
        value = String.valueOf(batteryPercentageRemaining.getValue() / 2);
      }
    }
    return value;
  }

  @Override
  protected AttributeRecord parseParameter(String parameter) throws InvalidParameterException {
    // Returning null makes buildWriteProperty return null, so no write is built.
    return null;    // Read Only property
  }
}
