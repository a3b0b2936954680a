/*
 * Holds a frame with an address table index, an endpoint, a cluster id and side, and a list of
 * attribute ids. It is filled by parse() from bytes or by build() from strings, with the same two
 * bytes passed to ARHAFrame by each constructor. Here clusterID precedes clusterSide, unlike the
 * cluster command frames.
 */
package com.telnoren.serial.rha.zclipmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.SerialList;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHAZCLIPReadAttributeRequestCommand extends ARHAFrame
{
  private UInt8 addressTableIndex = new UInt8();

  private UInt8 endpointID = new UInt8();

  private ClusterID clusterID = new ClusterID();

  private ClusterSideEnum clusterSide = new ClusterSideEnum();

  /**
   * A SerialList of AttributeID elements, created with the element class and the argument 1. Its
   * length is held by the list object rather than by a separate field in this class.
   */
  private SerialList<AttributeID> attributeIDList = new SerialList<>(AttributeID.class, 1);

  public RHAZCLIPReadAttributeRequestCommand()
  {
    super((byte) 8, (byte) 48);
  }

  /**
   * Requires non-null data, since data.clone() would otherwise throw NullPointerException. The
   * clone is stored before parse() is called.
   */
  public RHAZCLIPReadAttributeRequestCommand(byte seqNumb, byte[] data)
  {
    super((byte) 8, (byte) 48);
    setFrameSequence(seqNumb);
    _payload = data.clone();
    parse();
  }

  public RHAZCLIPReadAttributeRequestCommand(byte seqNumb, String[] strData)
  {
    super((byte) 8, (byte) 48);
    this.setFrameSequence(seqNumb);
    build(strData);
  }

  public RHAZCLIPReadAttributeRequestCommand(String[] strData)
  {
    super((byte) 8, (byte) 48);
    build(strData);
  }

  @Override
  protected void updatePayloadObjects()
  {
    // Five entries: the four fixed fields, then the attribute id list last, so the variable-length
    // part follows everything else.
    List<ASerialType> payloadObjs = new ArrayList<>(5);
    payloadObjs.add(addressTableIndex);
    payloadObjs.add(endpointID);
    payloadObjs.add(clusterID);
    payloadObjs.add(clusterSide);
    payloadObjs.add(attributeIDList);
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
   * Returns the live list. Adding or removing ids through it changes this frame's content.
   */
  public SerialList<AttributeID> getAttributeIDList() {

    return attributeIDList;
  }

  public void setAttributeIDList(SerialList<AttributeID> attributeIDList) {

    this.attributeIDList = attributeIDList;
  }
}
