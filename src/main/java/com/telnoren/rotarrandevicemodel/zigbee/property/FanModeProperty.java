/*
 * Maps the fan control cluster's fan mode attribute between its numeric code and a text label, on
 * top of the enum attribute behaviour it inherits. Reads turn the code into a label through
 * FanControl.FanModeEnum. Writes turn a label back into a code, which the inherited toRecord packs
 * into an attribute record.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;

import java.util.Optional;
import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.cluster.FanControl;

/**
 * The fan control's fan mode as its label ("off", "low", ..., "smart").
 */
public class FanModeProperty extends EnumAttributeProperty {

  public static final String NAME = FanControl.Attribute.FAN_MODE.toString();
  public static final String TYPE = "fanModeEnum";

  public FanModeProperty(final AttributeRecord attributeRecord, final DeviceModel deviceModel, final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder, final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(NAME, TYPE, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }

  @Override
  protected Optional<?> getLabel(int code) {
    // The code is narrowed to a byte before the lookup, so only its low eight bits reach it; for
    // example, 200 arrives as -56.
    return FanControl.FanModeEnum.getFanMode((byte) code);
  }

  @Override
  protected AttributeRecord parseParameter(String parameter) throws InvalidParameterException {
    // A label the enum cannot match throws InvalidParameterException quoting the input, so no
    // record is built for an unknown mode.
    final FanControl.FanModeEnum mode = FanControl.FanModeEnum.getFanMode(parameter)
        .orElseThrow(() -> new InvalidParameterException("Unknown Fan Mode: '" + parameter + "'"));
    return toRecord(mode.getValue());
  }
}
