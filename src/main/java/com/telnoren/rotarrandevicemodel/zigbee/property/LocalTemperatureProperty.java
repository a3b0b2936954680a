/*
 * Binds the thermostat's local temperature attribute to the Celsius attribute base, passing only
 * the property name to its constructor. It differs from the setpoint properties on the same base
 * only in overriding parseParameter, so that no attribute record is ever produced from a write
 * parameter.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.serial.types.AttributeID;

import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.cluster.Thermostat;

/**
 * The thermostat's measured temperature in degrees Celsius, read-only.
 */
public class LocalTemperatureProperty extends CelsiusAttributeProperty {

  public static final String NAME = Thermostat.Attribute.LOCAL_TEMPERATURE.toString();
  public static final AttributeID ATTRIBUTE_ID = Thermostat.Attribute.LOCAL_TEMPERATURE.getAttributeID();

  public LocalTemperatureProperty(final AttributeRecord attributeRecord, final DeviceModel deviceModel, final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder, final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(NAME, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }

  @Override
  protected AttributeRecord parseParameter(String parameter) throws InvalidParameterException {
    // The parameter is not inspected at all; null, an empty string and any other text all give
    // null.
    return null;    // Read Only property
  }
}
