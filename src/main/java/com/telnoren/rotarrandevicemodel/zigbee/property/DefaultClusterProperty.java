/*
 * Exposes a whole ZigBee cluster on a device as one property whose value is JSON of its attribute
 * records. A read asks discoveryBuilder for the cluster's attribute list and stores the discovered
 * records as JSON in the ReadPropertyResult. A write parses a JSON collection of attribute
 * records, sends them all in one writeAttributes command and reports failed IDs as JSON. The
 * cached value is the cluster descriptor serialized by this class's own Gson, and access control
 * is set to READ_WRITE at construction.
 */
package com.telnoren.rotarrandevicemodel.zigbee.property;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rapidconnectdevice.DiscoverAttributeListRecord;
import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zcl.ClusterDescriptor;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.ReadPropertyResult;
import com.telnoren.rotarrandevicemodel.WritePropertyResult;
import com.telnoren.rotarrandevicemodel.exception.InvalidParameterException;
import com.telnoren.rotarrandevicemodel.jsonsupport.AttributeRecordDeserializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.AttributeRecordSerializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.ClusterDescriptorDeserializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.ClusterDescriptorSerializer;
import com.telnoren.rotarrandevicemodel.jsonsupport.JSONUtils;
import com.telnoren.serial.types.AZigBeeType;
import com.telnoren.serial.types.AttributeWriteRecord;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import belrarix.zigbee.ZigBee;

/**
 * Generic Default Cluster Class
 */
public class DefaultClusterProperty extends DeviceProperty {

  public static final String CLUSTERTYPE = "cluster";
  /**
   * Type token for Collection<AttributeRecord>, used both to parse write parameters and to
   * serialize failed records.
   */
  public static final Type collectionType = new TypeToken<Collection<AttributeRecord>>() { }.getType();

  protected final DiscoveryBuilder mDiscoveryBuilder;
  protected final ZigbeeCommandBuilder mCommandBuilder;
  protected final ClusterDescriptor mClusterDescriptor;

  /**
   * Separate from AttributeProperty's Gson; adds ClusterDescriptor adapters alongside the
   * AttributeRecord ones.
   */
  protected static final Gson gson;

  static {
    GsonBuilder builder = new GsonBuilder();
    builder.registerTypeAdapter(ClusterDescriptor.class, new ClusterDescriptorSerializer());
    builder.registerTypeAdapter(ClusterDescriptor.class, new ClusterDescriptorDeserializer());
    builder.registerTypeAdapter(AttributeRecord.class, new AttributeRecordSerializer());
    builder.registerTypeAdapter(AttributeRecord.class, new AttributeRecordDeserializer());

    gson = builder.create();
  }

  public DefaultClusterProperty(final ClusterDescriptor clusterDescriptor,
                                final DeviceModel deviceModel,
                                final DiscoveryBuilder discoveryBuilder,
                                final ZigbeeCommandBuilder commandBuilder) {
    // The name derives from the cluster ID and whether clientOrServer equals 1; any other value is
    // passed as false.
    super(JSONUtils.getDefaultClusterPropertyName(clusterDescriptor.clusterId.toString(), clusterDescriptor.clientOrServer == 1), CLUSTERTYPE, deviceModel);
    mClusterDescriptor = clusterDescriptor;
    mDiscoveryBuilder = discoveryBuilder;
    mCommandBuilder = commandBuilder;
    //just default it!
    accessControl = DevicePropertyAccessControl.READ_WRITE;
  }

  public ClusterID getClusterId() {
    // Builds a new ClusterID from the descriptor's value rather than returning the descriptor's
    // instance.
    return new ClusterID(mClusterDescriptor.clusterId.getValue());
  }

  @Override
  protected String getCachedValue() {
    // Serializes the descriptor on every call; nothing is stored between calls.
    return gson.toJson(mClusterDescriptor);
  }

  @Override
  protected DialogueRecord buildReadProperty(final ReadPropertyResult propertyRecord) {
    Object idObject = mClusterDescriptor.simpleDescriptor.nodeDescriptor.getID();
    // Only NodeId identifiers are handled; for any other identifier no dialogue is built and null
    // is returned.
    if(!(idObject instanceof NodeId)) {
      return null;
    }
    UInt8 endpointID = mClusterDescriptor.simpleDescriptor.endpointId;
    ClusterSideEnum clusterSideEnum = new ClusterSideEnum(mClusterDescriptor.clientOrServer);
    ClusterID clusterID = mClusterDescriptor.clusterId;
    UInt16 manufacturerCode = mClusterDescriptor.simpleDescriptor.nodeDescriptor.getManufacturerCode();
    // The callback stores the discovered attribute records as JSON without checking the dialogue
    // status.
    DefaultRecordCallback<DiscoverAttributeListRecord> callback = record -> propertyRecord.resultProperty = gson.toJson(record.clusterDescriptor.getAttributeRecords());

    /*
     * The WWAHU cluster is read with APS encryption and the WWAHU manufacturer code
     */
    boolean turnOnApsEncryption = false;
    // For this cluster the WWAHU manufacturer code replaces the node's own code.
    if(clusterID.equals(ZigBee.WWAHU_CID)) {
      turnOnApsEncryption = true;
      manufacturerCode = new UInt16(ZigBee.WWAHU_MANUFACTURER_CODE.getValue());
    }
    return mDiscoveryBuilder.discoverAttributeList(idObject,endpointID,clusterSideEnum,clusterID,manufacturerCode,
         turnOnApsEncryption, callback);

  }

  @Override
  protected DialogueRecord buildWriteProperty(WritePropertyResult propertyRecord) throws InvalidParameterException {
    Collection<AttributeRecord> attributeRecords;
    try {
      // Parse errors and a null result, as for empty input, both become InvalidParameterException
      // carrying the raw parameter text.
      attributeRecords = gson.fromJson(propertyRecord.writeProperty, collectionType);
      if (attributeRecords == null) {
        throw new JsonSyntaxException("No attribute records in parameters");
      }
    }
    catch (JsonSyntaxException e) {
      LOG.error(null, e);
      throw new InvalidParameterException("Exception While Parsing Parameters For " + name +
         " property with parameters: '" + propertyRecord.writeProperty + "'", e);
    }

    Optional<NodeId> nodeIdOptional = mClusterDescriptor.simpleDescriptor.nodeDescriptor.getID(NodeId.class);
    // Parameters are validated first; without a NodeId nothing is sent and null is returned.
    if (!nodeIdOptional.isPresent()) {
      return null;
    }
    NodeId nodeId = nodeIdOptional.get();
    UInt8 clientOrServer = new UInt8((short)mClusterDescriptor.clientOrServer);
    UInt16 manufacturerCode = mClusterDescriptor.simpleDescriptor.nodeDescriptor.getManufacturerCode();
    List<AttributeWriteRecord> writeRecords = new LinkedList<>();
    // Each parsed record yields one write record with just its ID and value; an empty JSON array
    // produces an empty write list.
    writeRecords.addAll(attributeRecords.stream().map(rec -> {
      AttributeWriteRecord awr = new AttributeWriteRecord();
      awr.setAttributeId(rec.attributeId);
      awr.setAttribute(rec.attribute);
      return awr;
    }).collect(Collectors.toList()));

    DialogueRecord dialogueRecord = mCommandBuilder.writeAttributes(nodeId, mClusterDescriptor.simpleDescriptor.endpointId, clientOrServer, mClusterDescriptor.clusterId,
        manufacturerCode, writeRecords, record -> {
      // On success every failed record becomes an AttributeRecord with a null descriptor and the
      // failed ID, serialized as a JSON array that is empty if none failed.
      if (record.status == DialogueRecord.DialogueStatusEnum.SUCCESS) {
        Collection<AttributeRecord> resultAttrRecords = record.failedRecords.stream().map(failRec -> {
          return new AttributeRecord(null, failRec.getAttributeId());
        }).collect(Collectors.toList());

        propertyRecord.failedProperties = gson.toJson(resultAttrRecords, collectionType);
      }
    });

    return dialogueRecord;
  }

  @Override
  public String toString() {
    // Joins "id = value" pairs with ", ", showing a null value as blank, e.g. "A = 1, B = "; with
    // no records the result is "No values".
    Iterator<AttributeRecord> iter = mClusterDescriptor.getAttributeRecords().iterator();

    if (iter.hasNext()) {
      AttributeRecord record = iter.next();
      AZigBeeType val = record.attribute.getValue();

      // Build the first item
      String s = String.format("%s = %s", record.attributeId.toString(), (val != null ? val.toString() : ""));

      while (iter.hasNext()) {
        record = iter.next();
        val = record.attribute.getValue();

        // Append the rest of the items
        s = String.format("%s, %s = %s", s, record.attributeId.toString(), (val != null ? val.toString() : ""));
      }
      return s;
    }

    return "No values";
  }
}
