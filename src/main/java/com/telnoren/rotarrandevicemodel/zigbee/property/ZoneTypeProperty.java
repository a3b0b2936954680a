/*
 * Exposes the IAS Zone cluster's zone-type attribute as an enumerated device property. The
 * constructor hands the attribute's name, type name and device context to EnumAttributeProperty.
 * getLabel supplies the code-to-label lookup that the base class applies to the attribute value.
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
import belrarix.zigbee.zcl.cluster.IASZone;

/**
 * The IAS zone's type as its label ("contactSwitch", "motionSensor", ...), read-only.
 */
public class ZoneTypeProperty extends EnumAttributeProperty {

  public static final String NAME = IASZone.Attribute.ZONE_TYPE.toString();
  public static final String TYPE = PropertyNames.ZONE_TYPE_NAME;
  /**
   * Taken from the same IASZone attribute as NAME, so the property name and the attribute
   * identifier cannot drift apart.
   */
  public static final AttributeID ATTRIBUTE_ID = IASZone.Attribute.ZONE_TYPE.getAttributeID();

  public ZoneTypeProperty(final AttributeRecord attributeRecord, final DeviceModel deviceModel, final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder, final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(NAME, TYPE, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }

  @Override
  protected Optional<?> getLabel(int code) {
    // The full int code goes to the lookup. ZoneStateProperty, by contrast, narrows its code to a
    // byte first.
    return IASZone.ZoneType.getZoneType(code);
  }
}
