/*
 * Abstract read-only attribute property for enumerated values. toString reads the attribute as an
 * 8- or 16-bit enum, masks it to an unsigned code and asks the subclass's getLabel for the
 * matching constant, falling back to "Unknown". parseParameter returns null; subclasses that write
 * build their record through toRecord.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.Enum16;
import com.telnoren.serial.types.Enum8;

import java.util.Optional;
import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;

/**
 * An enumerated attribute shown as the label of its code. Read-only unless a subclass parses
 * labels and writes them with toRecord.
 */
public abstract class EnumAttributeProperty extends AttributeProperty {

  public EnumAttributeProperty(final String name, final String type, final AttributeRecord attributeRecord, final DeviceModel deviceModel,
                               final DiscoveryBuilder discoveryManager, final ZigbeeCommandBuilder commandBuilder,
                               final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(name, type, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }

  /**
   * The enumeration constant for a code; its toString is the label.
   */
  protected abstract Optional<?> getLabel(int code);

  @Override
  protected String toString(AttributeRecord attributeRecord) {
    final AZigBeeType value = attributeRecord.attribute.getValue();
    if (value == null) {
      return "";
    }
    // Masking removes sign extension, so an 8-bit value that reads as -1 gives code 255. Any value
    // that is not an Enum16 is cast to Enum8, and the cast throws ClassCastException if it is
    // neither.
    final int code = value instanceof Enum16 ? ((Enum16) value).getValue() & 0xFFFF : ((Enum8) value).getValue() & 0xFF;
    return getLabel(code).map(Object::toString).orElse("Unknown");
  }

  @Override
  protected AttributeRecord parseParameter(String parameter) throws InvalidParameterException {
    return null;    // Read Only property
  }

  protected AttributeRecord toRecord(byte code) {
    // Reuses the current record's cluster descriptor and attribute ID and always wraps the code as
    // an Enum8, whatever the attribute's own type.
    return new AttributeRecord(attributeRecord.clusterDescriptor, attributeRecord.attributeId, new AnyType(new Enum8(code)));
  }
}
