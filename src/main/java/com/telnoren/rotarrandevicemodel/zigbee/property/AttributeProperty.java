/*
 * Base for device properties backed by one ZigBee attribute: subclasses supply toString to render
 * an attribute value and parseParameter to turn a parameter string into a record to write. Reads
 * go through discoveryBuilder.discoverAttributeValues and writes through
 * commandBuilder.writeAttributes. Each returns a DialogueRecord whose callback later fills the
 * caller's ReadPropertyResult or WritePropertyResult. cacheValue holds the last rendered value,
 * with an empty string meaning nothing is cached yet. onAttributeUpdate refreshes the record from
 * its cluster descriptor, rebuilds JSON metadata and access control, and notifies updateConsumer
 * only when the rendered value changed.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.ReadPropertyResult;
import com.telnoren.rotarrandevicemodel.WritePropertyResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.AttributeRecordDeserializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.AttributeRecordSerializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZigBeePropertyMetaDataDeserializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.ZigBeePropertyMetaDataSerializer;
import com.telnoren.rotarrandevicemodel.zigbee.ComputationResultEnum;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.AttributeWriteRecord;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt8;
import com.telnoren.serial.types.ZCLStatusEnum;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import belrarix.zigbee.ZigBeeInformationService;

public abstract class AttributeProperty extends DeviceProperty {
  protected final DiscoveryBuilder discoveryBuilder;
  protected final ZigbeeCommandBuilder commandBuilder;
  protected final ZigBeeInformationService zigBeeInformationService;
  /**
   * Called with this property by onAttributeUpdate when the rendered value changes; the shorter
   * constructor supplies a no-op.
   */
  protected final Consumer<DeviceProperty> updateConsumer;

  /**
   * Shared by all instances; the registered adapters decide how AttributeRecord and
   * ZigBeePropertyMetaData become JSON for failedProperties and metaData.
   */
  protected static final Gson gson;

  static {
    GsonBuilder builder = new GsonBuilder();
    builder.registerTypeAdapter(AttributeRecord.class, new AttributeRecordSerializer());
    builder.registerTypeAdapter(AttributeRecord.class, new AttributeRecordDeserializer());
    builder.registerTypeAdapter(ZigBeePropertyMetaData.class, new ZigBeePropertyMetaDataSerializer());
    builder.registerTypeAdapter(ZigBeePropertyMetaData.class, new ZigBeePropertyMetaDataDeserializer());

    gson = builder.create();
  }

  /**
   * Not final: getAttributeRecord replaces it with the cluster descriptor's current record for the
   * same attribute ID.
   */
  protected AttributeRecord attributeRecord;
  /**
   * A value that renders as an empty string is never treated as cached, so getCachedValue renders
   * it again on every call.
   */
  protected final AtomicReference<String> cacheValue;

  public AttributeProperty(
      final String name,
      final String type,
      final AttributeRecord attributeRecord,
      final DeviceModel deviceModel,
      final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder,
      final ZigBeeInformationService zigBeeInformationService) {
    // Delegates with a no-op consumer, so attribute updates still refresh the cache and metadata
    // but notify nobody.
    this(name, type, attributeRecord, deviceModel, discoveryManager, commandBuilder, zigBeeInformationService, deviceProperty -> { });
  }

  public AttributeProperty(
      final String name,
      final String type,
      final AttributeRecord attributeRecord,
      final DeviceModel deviceModel,
      final DiscoveryBuilder discoveryManager,
      final ZigbeeCommandBuilder commandBuilder,
      final ZigBeeInformationService zigBeeInformationService,
      final Consumer<DeviceProperty> updateConsumer) {

    super(name, type, deviceModel);

    this.attributeRecord = attributeRecord;
    this.discoveryBuilder = discoveryManager;
    this.commandBuilder = commandBuilder;

    // Starts empty so the first getCachedValue renders from the current attribute record.
    this.cacheValue = new AtomicReference<>("");

    this.updateConsumer = updateConsumer;
    this.zigBeeInformationService = zigBeeInformationService;

    // Runs inside the base constructor, so a subclass override of
    // shouldAttributeOverrideAccessControl is called before the subclass's own fields are set.
    updateAccessControl(attributeRecord);
  }

  public AttributeRecord getAttributeRecord() {
    // Looks the record up again by attribute ID so the result reflects the value the cluster
    // descriptor now holds, and keeps the field pointing at it.
    attributeRecord = attributeRecord.clusterDescriptor.getAttributeRecord(attributeRecord.attributeId.getValue());
    return attributeRecord;
  }

  @Override
  public String getCachedValue() {
    if(cacheValue.get().isEmpty()){
      cacheValue.set(toString(getAttributeRecord()));
    }
    return cacheValue.get();
  }

  @Override
  public DialogueRecord buildReadProperty(final ReadPropertyResult propertyRecord) {
    // Requests only this property's single attribute.
    Collection<AttributeRecord> attributeRecords = new LinkedList<>();
    attributeRecords.add(attributeRecord);
    DialogueRecord dialogueRecord = discoveryBuilder.discoverAttributeValues(attributeRecords, false, record -> {
      // If the dialogue itself did not succeed, the callback leaves propertyRecord untouched.
      if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
        // Only the first result record is used; both the caller's result and the cache receive its
        // rendered value.
        if (record.resultAttributeRecords.iterator().hasNext()) {
          AttributeRecord resultRecord = record.resultAttributeRecords.iterator().next();
          propertyRecord.resultProperty = toString(resultRecord);
          cacheValue.set(toString(resultRecord));
        }
        else {
          // With no result records, each failed attribute's ZCL status byte is mapped to a
          // ComputationResultEnum and passed to setErrorResult in turn.
          final Map<AttributeRecord, Byte> failedAttributes = record.getFailedAttributes();
          Iterator<Map.Entry<AttributeRecord, Byte>> iter = failedAttributes.entrySet().iterator();
          while(iter.hasNext()) {
            Byte status = iter.next().getValue();
            ZCLStatusEnum.ConcreteZCLStatusEnum statusEnum = ZCLStatusEnum.getConcreteZCLStatusEnum(status);
            switch (statusEnum) {
              case READ_ONLY:
                propertyRecord.setErrorResult(ComputationResultEnum.READ_ONLY);
                break;
              case WRITE_ONLY:
                propertyRecord.setErrorResult(ComputationResultEnum.WRITE_ONLY);
                break;
              case TIMEOUT:
                propertyRecord.setErrorResult(ComputationResultEnum.TIMEOUT);
                break;
              case UNSUPPORTED_ATTRIBUTE:
                propertyRecord.setErrorResult(ComputationResultEnum.DOES_NOT_EXIST);
                break;

              case SUCCESS: break;    // It's possible for some to succeed and some to fail so just break on SUCCESS
              // Any other status is logged and reported as a generic failure.
              default:
                LOG.error("Received Status '{}'", statusEnum);
                propertyRecord.setErrorResult(ComputationResultEnum.FAILED);
                break;
            }
          }
        }
      }
    });
    return dialogueRecord;
  }

  /**
   * Converts the AttributeRecord into a string representation of its value
   */
  protected abstract String toString(AttributeRecord attributeRecord);

  /**
   * Takes a parameter string for this property and builds the AttributeRecord
   * holding the value to write to the device, or null if nothing is written.
   * @throws InvalidParameterException
   */
  protected abstract AttributeRecord parseParameter(final String parameter) throws InvalidParameterException;

  @Override
  public DialogueRecord buildWriteProperty(WritePropertyResult propertyRecord) throws InvalidParameterException {
    // The subclass decides what to write; a null record means no dialogue is built and the caller
    // gets null.
    AttributeRecord parsedAttributeRecord = parseParameter(propertyRecord.writeProperty);
    if (parsedAttributeRecord == null) {
      return null;
    }

    // Only the ID and value of the parsed record are copied into the write record.
    AttributeWriteRecord writeRecord = new AttributeWriteRecord();
    writeRecord.setAttributeId(parsedAttributeRecord.attributeId);
    writeRecord.setAttribute(parsedAttributeRecord.attribute);

    List<AttributeWriteRecord> writeRecords = new LinkedList<>();
    writeRecords.add(writeRecord);

    // Addressing comes from this property's record, not the parsed one; if the node descriptor
    // yields no NodeId, Optional.get throws NoSuchElementException.
    NodeId nodeId = attributeRecord.clusterDescriptor.simpleDescriptor.nodeDescriptor.getID(NodeId.class).get();
    UInt8 destEndpoint = attributeRecord.clusterDescriptor.simpleDescriptor.endpointId;
    UInt8 clientOrServer = new UInt8((short)attributeRecord.clusterDescriptor.clientOrServer);

    DialogueRecord dialogueRecord = commandBuilder.writeAttributes(nodeId, destEndpoint, clientOrServer, attributeRecord.clusterDescriptor.clusterId,
        attributeRecord.clusterDescriptor.simpleDescriptor.nodeDescriptor.getManufacturerCode(),
        writeRecords, record -> {
          // On a successful dialogue only the first failed record, if any, is reported: a JSON
          // AttributeRecord with a null descriptor and just the failed ID. Otherwise
          // failedProperties is left unset.
          if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
            record.failedRecords.stream().findFirst().ifPresent(rec -> {
              AttributeRecord resultAR = new AttributeRecord(null, rec.getAttributeId());
              propertyRecord.failedProperties = gson.toJson(resultAR, AttributeRecord.class);
            });
          }
        });
    return dialogueRecord;
  }

  public void onAttributeUpdate() {
    final String oldValue = cacheValue.get();
    final AttributeRecord record = getAttributeRecord();
    // Metadata and access control are refreshed from the new record before its value is rendered.
    updateMetaData(record);

    final String newValue = toString(record);
    cacheValue.set(newValue);

    // The comparison ignores case, so a change only in letter case updates the cache without
    // notifying.
    if (!oldValue.equalsIgnoreCase(newValue)) {
      updateConsumer.accept(this);
    }
  }

  @Override
  protected void updateMetaData() {
    // Does nothing when the cluster descriptor has no record for this attribute ID, and unlike
    // getAttributeRecord it leaves the field unchanged.
    attributeRecord.clusterDescriptor.getAttributeRecordIfExists(attributeRecord.attributeId.getValue()).ifPresent(this::updateMetaData);
  }

  private void updateMetaData(final AttributeRecord record) {
    final AttributeID attributeID = record.attributeId;
    // Keeps only the low 8 bits of the type ID, e.g. 0x120 becomes 0x20.
    final UInt8 typeID = new UInt8(((short)(record.attribute.getZigBeeTypeId() & 0xFF)));
    final Bitmap8 propertyBitmask = record.attributePropertyBitmask;
    final ClusterID clusterID = record.clusterDescriptor.clusterId;
    final ClusterSideEnum clusterSide = new ClusterSideEnum(record.clusterDescriptor.clientOrServer);
    final AnyType value = record.attribute;    // Read value from record
    final ZigBeePropertyMetaData data = new ZigBeePropertyMetaData(attributeID, typeID, propertyBitmask, clusterID, clusterSide, value);
    updateAccessControl(record);
    // Stored as JSON via the shared gson and its ZigBeePropertyMetaData adapter.
    metaData = gson.toJson(data);
  }

  private void updateAccessControl(final AttributeRecord attributeRecord) {
    // Subclasses returning true keep whatever accessControl they set themselves.
    if(shouldAttributeOverrideAccessControl()) {
      return;
    }
    boolean isReadable = attributeRecord.isReadable();
    boolean isWritable = attributeRecord.isWritable();

    if (isReadable && isWritable) {
      accessControl = DevicePropertyAccessControl.READ_WRITE;
    }
    else if (isReadable) {
      accessControl = DevicePropertyAccessControl.READ_ONLY;
    }
    else if (isWritable) {
      accessControl = DevicePropertyAccessControl.WRITE_ONLY;
    }
    else {
      // Look up the stored Attribute
      ClusterSideEnum clusterSide = new ClusterSideEnum(attributeRecord.clusterDescriptor.clientOrServer);
      // Neither flag is set on the record, so this falls back to the information service's stored
      // definition for this cluster, side and attribute. There, bit 0 of the property bitmask
      // means readable and bit 1 writable, e.g. 0x03 gives READ_WRITE and 0x02 gives WRITE_ONLY.
      // If nothing is stored or neither bit is set, accessControl keeps its previous value.
      zigBeeInformationService.getAttribute(attributeRecord.clusterDescriptor.clusterId, clusterSide, attributeRecord.attributeId).ifPresent(attribute -> {
        boolean storedReadable = attribute.getPropertyBitmask().isBitSet(0);
        boolean storedWritable = attribute.getPropertyBitmask().isBitSet(1);
        if (storedReadable && storedWritable) {
          accessControl = DevicePropertyAccessControl.READ_WRITE;
        }
        else if (storedReadable) {
          accessControl = DevicePropertyAccessControl.READ_ONLY;
        }
        else if (storedWritable) {
          accessControl = DevicePropertyAccessControl.WRITE_ONLY;
        }
      });
    }
  }

  /**
   * By default the attribute's own flags decide access control.
   */
  protected boolean shouldAttributeOverrideAccessControl() {
    return false;
  }
}
