/*
 * Handles any attribute that has no dedicated property class by passing both directions of
 * conversion to the ZigBee information service. Reads look up a readable string from the cluster
 * id, cluster side, attribute id and raw value. Writes ask the service for a value of this
 * property's type and wrap it in a new record for the same cluster and attribute.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.ClusterSideEnum;

import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.exception.InvalidValueException;

/**
 * Any attribute without a property class of its own. Values are converted by the information
 * service's converters; the property type is the converter's key.
 */
public class GenericAttributeProperty extends AttributeProperty {

  public GenericAttributeProperty(final String name, final String type, final AttributeRecord attributeRecord, final DeviceModel deviceModel,
                                  final DiscoveryBuilder discoveryManager, final ZigbeeCommandBuilder commandBuilder,
                                  final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(name, type, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }

  @Override
  protected String toString(AttributeRecord attributeRecord) {
    // A value the service cannot convert gives "", the same as no value.
    return zigBeeInformationService.getHumanReadableValue(attributeRecord.clusterDescriptor.clusterId,
        new ClusterSideEnum(attributeRecord.clusterDescriptor.clientOrServer), attributeRecord.attributeId, attributeRecord.attribute).orElse("");
  }

  @Override
  protected AttributeRecord parseParameter(String parameter) throws InvalidParameterException {
    try {
      // The property type doubles as the converter key. An empty result means the service has no
      // converter for that type, and it is reported that way rather than as a bad value.
      final AnyType value = zigBeeInformationService.getZigBeeValue(type, parameter)
          .orElseThrow(() -> new InvalidParameterException("No Conversion For Type '" + type + "'"));
      // The new record reuses the current record's cluster descriptor and attribute id, so only
      // the value changes.
      return new AttributeRecord(attributeRecord.clusterDescriptor, attributeRecord.attributeId, value);
    } catch (InvalidValueException ex) {
      // A value the converter rejects is wrapped with both the input and the type in the message,
      // and the original exception is kept as the cause.
      throw new InvalidParameterException("Invalid Value '" + parameter + "' For Type '" + type + "'", ex);
    }
  }
}
