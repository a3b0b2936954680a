/*
 * Presents the IAS zone's CIE address attribute as text and turns text back into an IEEE address
 * attribute record. Reading uses the stored value's own toString. Writing runs the text through
 * SerialUtil's trim and hex conversion with the most significant byte first, then wraps the
 * resulting IEEEAddress in a record for the same cluster and attribute.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import belrarix.utilities.SerialUtil;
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
import com.telnoren.serial.types.IEEEAddress;

import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;
import belrarix.zigbee.zcl.cluster.IASZone;

/**
 * The IAS zone's CIE address: the EUI64 as hex text, most significant byte first, the form of a
 * device's "eui".
 */
public class IASCIEAddressProperty extends AttributeProperty {

  public static final String NAME = IASZone.Attribute.IAS_CIE_ADDRESS.toString();
  public static final String TYPE = PropertyNames.IEEE_ADDRESS_TYPE_NAME;
  public static final AttributeID ATTRIBUTE_ID = IASZone.Attribute.IAS_CIE_ADDRESS.getAttributeID();

  public IASCIEAddressProperty(final AttributeRecord attributeRecord, final DeviceModel deviceModel, final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder, final ZigBeeInformationService zigBeeInformationService, final Consumer<DeviceProperty> updateConsumer) {
    super(NAME, TYPE, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, updateConsumer);
  }

  @Override
  protected String toString(AttributeRecord attributeRecord) {
    final AZigBeeType value = attributeRecord.attribute.getValue();
    // A record that has no value yet reads as an empty string instead of throwing.
    return value == null ? "" : value.toString();
  }

  @Override
  protected AttributeRecord parseParameter(String parameter) throws InvalidParameterException {
    try {
      final IEEEAddress address = new IEEEAddress(SerialUtil.hexStringToMSBByteArray(SerialUtil.trimHexString(parameter)));
      // The record keeps the existing cluster descriptor and attribute id; only the value is
      // replaced by the parsed address.
      return new AttributeRecord(attributeRecord.clusterDescriptor, attributeRecord.attributeId, new AnyType(address));
    } catch (IllegalArgumentException ex) {
      // Any IllegalArgumentException from trimming, conversion or the address constructor becomes
      // an InvalidParameterException quoting the raw input. In Java this also covers
      // NumberFormatException.
      throw new InvalidParameterException("Invalid IEEE Address: '" + parameter + "'", ex);
    }
  }
}
