/*
 * Holds a frame with an address table index, an endpoint, a cluster id and side, and one attribute
 * response record. It is filled by parse() from raw bytes or by build() from strings. Each
 * constructor passes the same two bytes to ARHAFrame, and updatePayloadObjects fixes the field
 * order.
 */
package com.telnoren.serial.rha.zclipmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AttributeResponseRecord;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHAZCLIPReadAttributeResponseCommand extends ARHAFrame
{
  private UInt8 addressTableIndex = new UInt8();

  private UInt8 endpointID = new UInt8();

  private ClusterID clusterID = new ClusterID();

  private ClusterSideEnum clusterSide = new ClusterSideEnum();

  /**
   * Holds a single AttributeResponseRecord, not a list, so this frame carries exactly one record
   * object.
   */
  private AttributeResponseRecord attributeResponseRecord = new AttributeResponseRecord();

  public RHAZCLIPReadAttributeResponseCommand()
  {
    super((byte) 8, (byte) 49);
  }

  /**
   * A null data array throws NullPointerException at clone(). The stored bytes are a copy,
   * assigned together with the sequence before parse() runs.
   */
  public RHAZCLIPReadAttributeResponseCommand(byte seqNumb, byte[] data)
  {
    super((byte) 8, (byte) 49);
    setFrameSequence(seqNumb);
    _payload = data.clone();
    parse();
  }

  public RHAZCLIPReadAttributeResponseCommand(byte seqNumb, String[] strData)
  {
    super((byte) 8, (byte) 49);
    this.setFrameSequence(seqNumb);
    build(strData);
  }

  public RHAZCLIPReadAttributeResponseCommand(String[] strData)
  {
    super((byte) 8, (byte) 49);
    build(strData);
  }

  @Override
  protected void updatePayloadObjects()
  {
    // clusterID comes before clusterSide, matching the read request frame. The record is the final
    // entry.
    List<ASerialType> payloadObjs = new ArrayList<>(5);
    payloadObjs.add(addressTableIndex);
    payloadObjs.add(endpointID);
    payloadObjs.add(clusterID);
    payloadObjs.add(clusterSide);
    payloadObjs.add(attributeResponseRecord);
    setPayloadObjects(payloadObjs);
  }

  public UInt8 getAddressTableIndex() {

    return addressTableIndex;
  }

  public void setAddressTableIndex(UInt8 addressTableIndex) {

    this.addressTableIndex = addressTableIndex;
  }

  public UInt8 getEndpointID() {

    return endpointID;
  }

  public void setEndpointID(UInt8 endpointID) {

    this.endpointID = endpointID;
  }

  public ClusterID getClusterID() {

    return clusterID;
  }

  public void setClusterID(ClusterID clusterID) {

    this.clusterID = clusterID;
  }

  public ClusterSideEnum getClusterSide() {

    return clusterSide;
  }

  public void setClusterSide(ClusterSideEnum clusterSide) {

    this.clusterSide = clusterSide;
  }

  /**
   * Returns the stored record object, not a copy, so edits through it change this frame.
   */
  public AttributeResponseRecord getAttributeResponseRecord() {

    return attributeResponseRecord;
  }

  public void setAttributeResponseRecord(AttributeResponseRecord attributeResponseRecord) {

    this.attributeResponseRecord = attributeResponseRecord;
  }
}
