/*
 * Binds the thermostat's occupied cooling setpoint attribute to the Celsius attribute base, which
 * receives only the property name and does all the conversion. No method is overridden, so reads
 * and writes behave exactly as the base defines them for Celsius values.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.serial.types.AttributeID;

import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.cluster.Thermostat;

/**
 * The thermostat's occupied cooling setpoint in degrees Celsius.
 */
public class OccupiedCoolingSetpointProperty extends CelsiusAttributeProperty {

  public static final String NAME = Thermostat.Attribute.OCCUPIED_COOLING_SETPOINT.toString();
  /**
   * The attribute id comes from the same Thermostat.Attribute constant as NAME, which keeps the
   * two in step.
   */
  public static final AttributeID ATTRIBUTE_ID = Thermostat.Attribute.OCCUPIED_COOLING_SETPOINT.getAttributeID();

  public OccupiedCoolingSetpointProperty(final AttributeRecord attributeRecord, final DeviceModel deviceModel, final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder, final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(NAME, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }
}
