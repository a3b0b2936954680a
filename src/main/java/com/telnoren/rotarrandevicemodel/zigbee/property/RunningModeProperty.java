/*
 * Labels the thermostat running mode attribute through Thermostat.RunningMode and builds on the
 * enum attribute base without overriding parseParameter. Its constructor has no command builder
 * parameter.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.jsonsupport.PropertyNames;

import java.util.Optional;
import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.cluster.Thermostat;

/**
 * The thermostat's running mode as its label ("off", "cool", "heat"), read-only; it needs no
 * command builder.
 */
public class RunningModeProperty extends EnumAttributeProperty {

  public static final String NAME = Thermostat.Attribute.THERMOSTAT_RUNNING_MODE.toString();
  public static final String TYPE = PropertyNames.RUNNING_MODE_ENUM_TYPE_NAME;

  public RunningModeProperty(final AttributeRecord attributeRecord, final DeviceModel deviceModel, final DiscoveryBuilder discoveryManager,
      final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    // The base receives null as the command builder, because the constructor takes none.
    super(NAME, TYPE, attributeRecord, deviceModel, discoveryManager, null, zigBeeInformationService, updateConsumer);
  }

  @Override
  protected Optional<?> getLabel(int code) {
    // The code is narrowed to a byte, so values above 127 wrap to negatives before the lookup; for
    // example, 130 becomes -126.
    return Thermostat.RunningMode.getRunningMode((byte) code);
  }
}
