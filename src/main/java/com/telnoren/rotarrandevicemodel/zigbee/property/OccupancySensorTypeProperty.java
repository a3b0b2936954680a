/*
 * Labels the occupancy sensor type attribute by looking its code up in
 * Occupancy.OccupancySensorType and reuses the enum attribute base for everything else. Unlike the
 * fan mode and system mode properties, it does not override parseParameter, so writes get whatever
 * the base class does.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.jsonsupport.PropertyNames;
import com.telnoren.serial.types.AttributeID;

import java.util.Optional;
import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.cluster.Occupancy;

/**
 * The occupancy sensor's type ("PIR", "Ultrasonic" or "PIRAndUltrasonic"), read-only.
 */
public class OccupancySensorTypeProperty extends EnumAttributeProperty {

  public static final String NAME = Occupancy.Attribute.OCCUPANCY_SENSOR_TYPE.toString();
  public static final String TYPE = PropertyNames.OCCUPANCY_SENSOR_TYPE_NAME;
  public static final AttributeID ATTRIBUTE_ID = Occupancy.Attribute.OCCUPANCY_SENSOR_TYPE.getAttributeID();

  public OccupancySensorTypeProperty(final AttributeRecord attributeRecord, final DeviceModel deviceModel, final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder, final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(NAME, TYPE, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }

  @Override
  protected Optional<?> getLabel(int code) {
    // The int code is cast to a byte before the lookup, so only its low eight bits matter. The
    // lookup's Optional is returned unchanged, so a code with no sensor type is left to the base
    // class to handle.
    return Occupancy.OccupancySensorType.getOccupancySensorType((byte) code);
  }
}
