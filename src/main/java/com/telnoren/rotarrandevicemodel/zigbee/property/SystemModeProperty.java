/*
 * Converts the thermostat system mode attribute between its numeric code and a label through
 * Thermostat.SystemModeEnum, for both reads and writes. Writes resolve the label to an enum
 * constant and pass its value to the inherited toRecord, which builds the attribute record.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.PropertyNames;

import java.util.Optional;
import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.cluster.Thermostat;

/**
 * The thermostat's system mode as its label ("off", "auto", "cool", "heat", ...).
 */
public class SystemModeProperty extends EnumAttributeProperty {

  public static final String NAME = Thermostat.Attribute.SYSTEM_MODE.toString();
  public static final String TYPE = PropertyNames.SYSTEM_MODE_ENUM_TYPE_NAME;

  public SystemModeProperty(final AttributeRecord attributeRecord, final DeviceModel deviceModel, final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder, final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(NAME, TYPE, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }

  @Override
  protected Optional<?> getLabel(int code) {
    // Because of the byte cast, only the low eight bits of the code reach the lookup; 200, for
    // example, arrives as -56.
    return Thermostat.SystemModeEnum.getSystemMode((byte) code);
  }

  @Override
  protected AttributeRecord parseParameter(String parameter) throws InvalidParameterException {
    // Labels are resolved by SystemModeEnum.getSystemMode. A label it cannot match throws
    // InvalidParameterException quoting the input, so no record is built.
    final Thermostat.SystemModeEnum mode = Thermostat.SystemModeEnum.getSystemMode(parameter)
        .orElseThrow(() -> new InvalidParameterException("Unknown System Mode: '" + parameter + "'"));
    return toRecord(mode.getValue());
  }
}
