/*
 * Holds a frame with an address table index, an endpoint, a cluster side and id, an attribute id,
 * and an attribute value of type AnyType. It is filled from raw bytes through parse() or from
 * strings through build(). Each constructor passes the same two bytes to ARHAFrame, and
 * updatePayloadObjects sets the six-field order.
 */
package com.telnoren.serial.rha.zclipmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AnyType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHAZCLIPReceivedWriteAttribute extends ARHAFrame
{
  private UInt8 addressTableIndex = new UInt8();

  private UInt8 endpointID = new UInt8();

  private ClusterSideEnum clusterSide = new ClusterSideEnum();

  private ClusterID clusterID = new ClusterID();

  private AttributeID attributeID = new AttributeID();

  /**
   * Declared as AnyType, so this field's class does not fix the value's type.
   */
  private AnyType attribute = new AnyType();

  public RHAZCLIPReceivedWriteAttribute()
  {
    super((byte) 8, (byte) 20);
  }

  /**
   * data.clone() throws on null. Otherwise the sequence and a private byte copy are set before
   * parse() is called.
   */
  public RHAZCLIPReceivedWriteAttribute(byte seqNumb, byte[] data)
  {
    super((byte) 8, (byte) 20);
    setFrameSequence(seqNumb);
    _payload = data.clone();
    parse();
  }

  public RHAZCLIPReceivedWriteAttribute(byte seqNumb, String[] strData)
  {
    super((byte) 8, (byte) 20);
    this.setFrameSequence(seqNumb);
    build(strData);
  }

  public RHAZCLIPReceivedWriteAttribute(String[] strData)
  {
    super((byte) 8, (byte) 20);
    build(strData);
  }

  @Override
  protected void updatePayloadObjects()
  {
    // clusterSide precedes clusterID here, and the attribute value is added last after its
    // attribute id. Reordering changes the sequence given to setPayloadObjects.
    List<ASerialType> payloadObjs = new ArrayList<>(6);
    payloadObjs.add(addressTableIndex);
    payloadObjs.add(endpointID);
    payloadObjs.add(clusterSide);
    payloadObjs.add(clusterID);
    payloadObjs.add(attributeID);
    payloadObjs.add(attribute);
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

  public ClusterSideEnum getClusterSide() {

    return clusterSide;
  }

  public void setClusterSide(ClusterSideEnum clusterSide) {

    this.clusterSide = clusterSide;
  }

  public ClusterID getClusterID() {

    return clusterID;
  }

  public void setClusterID(ClusterID clusterID) {

    this.clusterID = clusterID;
  }

  public AttributeID getAttributeID() {

    return attributeID;
  }

  public void setAttributeID(AttributeID attributeID) {

    this.attributeID = attributeID;
  }

  /**
   * Returns the live AnyType object. A value replaced through setAttribute only enters the payload
   * list once updatePayloadObjects runs again.
   */
  public AnyType getAttribute() {

    return attribute;
  }

  public void setAttribute(AnyType attribute) {

    this.attribute = attribute;
  }
}
