/*
 * Holds one frame with seven typed payload fields, the last an octet string, filled either by
 * parsing raw bytes or by building from a string array. All four constructors pass the same two
 * bytes to ARHAFrame before doing anything else. updatePayloadObjects gives the base class the
 * field objects in a fixed order, and the getters and setters work on those same objects.
 */
package com.telnoren.serial.rha.zclipmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHAReceivedZCLClusterCommand extends ARHAFrame
{
  private UInt8 addressTableIndex = new UInt8();

  private UInt8 targetEndpointID = new UInt8();

  private ClusterSideEnum clusterSide = new ClusterSideEnum();

  private ClusterID clusterID = new ClusterID();

  private UInt8 manufacturerCode = new UInt8();

  private UInt8 commandID = new UInt8();

  private OctetString payload = new OctetString();

  public RHAReceivedZCLClusterCommand()
  {
    super((byte) 8, (byte) 32);
  }

  /**
   * data must not be null, because data.clone() throws NullPointerException on null. The sequence
   * number and a private copy of the bytes are both stored before parse() is called, so later
   * writes to the caller's array do not reach the frame.
   */
  public RHAReceivedZCLClusterCommand(byte seqNumb, byte[] data)
  {
    super((byte) 8, (byte) 32);
    setFrameSequence(seqNumb);
    _payload = data.clone();
    parse();
  }

  public RHAReceivedZCLClusterCommand(byte seqNumb, String[] strData)
  {
    super((byte) 8, (byte) 32);
    this.setFrameSequence(seqNumb);
    build(strData);
  }

  /**
   * Unlike the two-argument forms, this constructor never calls setFrameSequence, so the sequence
   * stays at whatever the base constructor left.
   */
  public RHAReceivedZCLClusterCommand(String[] strData)
  {
    super((byte) 8, (byte) 32);
    build(strData);
  }

  @Override
  protected void updatePayloadObjects()
  {
    // The list keeps the objects the fields refer to at this moment. A setter that later replaces
    // a field leaves the old object in the handed-over list until this method runs again. Moving
    // an add changes the order of the seven fields.
    List<ASerialType> payloadObjs = new ArrayList<>(7);
    payloadObjs.add(addressTableIndex);
    payloadObjs.add(targetEndpointID);
    payloadObjs.add(clusterSide);
    payloadObjs.add(clusterID);
    payloadObjs.add(manufacturerCode);
    payloadObjs.add(commandID);
    payloadObjs.add(payload);
    setPayloadObjects(payloadObjs);
  }

  public UInt8 getAddressTableIndex() {

    return addressTableIndex;
  }

  public void setAddressTableIndex(UInt8 addressTableIndex) {

    this.addressTableIndex = addressTableIndex;
  }

  public UInt8 getTargetEndpointID() {

    return targetEndpointID;
  }

  public void setTargetEndpointID(UInt8 targetEndpointID) {

    this.targetEndpointID = targetEndpointID;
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

  public UInt8 getManufacturerCode() {

    return manufacturerCode;
  }

  public void setManufacturerCode(UInt8 manufacturerCode) {

    this.manufacturerCode = manufacturerCode;
  }

  public UInt8 getCommandID() {

    return commandID;
  }

  public void setCommandID(UInt8 commandID) {

    this.commandID = commandID;
  }

  public OctetString getPayload()
  {
    return payload;
  }

  public void setPayload(OctetString payload)
  {
    this.payload = payload;
  }
}
