/*
 * Abstract attribute property that converts between a signed 16-bit value in hundredths of a
 * degree and a decimal Celsius string. toString divides by 100 for display. parseParameter
 * multiplies by 100, rounds and range-checks before it builds a write record. match tests a record
 * by attribute ID.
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
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.Int16;

import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;

/**
 * A thermostat temperature: an int16 attribute in hundredths of a degree, shown and written as
 * degrees Celsius ("22.5" is 2250 on the wire).
 */
public abstract class CelsiusAttributeProperty extends AttributeProperty {

  public CelsiusAttributeProperty(final String name, final AttributeRecord attributeRecord, final DeviceModel deviceModel,
                                  final DiscoveryBuilder discoveryManager, final ZigbeeCommandBuilder commandBuilder,
                                  final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(name, PropertyNames.TEMPERATURE_CELCIUS_TYPE_NAME, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }

  public static boolean match(AttributeID attributeID, AttributeRecord attributeRecord) {
    // Compares only the attribute ID, not the cluster.
    return attributeRecord.attributeId.equals(attributeID);
  }

  @Override
  protected String toString(AttributeRecord attributeRecord) {
    final AZigBeeType value = attributeRecord.attribute.getValue();
    if (value == null) {
      return "";
    }
    // Assumes the attribute holds an Int16; 0x8000 means no valid temperature.
    final int hundredths = ((Int16) value).getValue();
    // For example, 2250 becomes "22.5" and -50 becomes "-0.5"; the invalid marker prints
    // "Unknown".
    return hundredths == Int16.INVALID_VALUE ? "Unknown" : String.valueOf(hundredths / 100.0);
  }

  @Override
  protected AttributeRecord parseParameter(String parameter) throws InvalidParameterException {
    try {
      // Rounds to the nearest hundredth: "21.456" gives 2145.6, which rounds to 2146.
      final long hundredths = Math.round(Double.parseDouble(parameter) * 100);
      // Rejects any value outside Int16's range before the narrowing cast to int, so the Int16
      // never receives an out-of-range number.
      if (hundredths < Int16.MIN_VALUE || hundredths > Int16.MAX_VALUE) {
        throw new InvalidParameterException("Temperature Out Of Range: '" + parameter + "'");
      }
      return new AttributeRecord(attributeRecord.clusterDescriptor, attributeRecord.attributeId, new AnyType(new Int16((int) hundredths)));
    } catch (NumberFormatException ex) {
      // A non-numeric parameter such as "warm" is reported as invalid, with the parse error kept
      // as the cause.
      throw new InvalidParameterException("Invalid Temperature: '" + parameter + "'", ex);
    }
  }
}
