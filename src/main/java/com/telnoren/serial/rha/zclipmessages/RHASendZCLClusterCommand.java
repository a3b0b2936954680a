/*
 * Holds one frame with eight typed payload fields: an address table index, an endpoint, a cluster
 * side and id, an 8-bit options bitmap, a 16-bit manufacturer code, a command id and a trailing
 * octet string. Each constructor passes the same pair of bytes to ARHAFrame. The frame is then
 * filled by parse() from raw bytes or by build() from strings, and updatePayloadObjects supplies
 * the field order.
 */
package com.telnoren.serial.rha.zclipmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHASendZCLClusterCommand extends ARHAFrame
{
  private UInt8 addressTableIndex = new UInt8();

  private UInt8 destinationEndpointID = new UInt8();

  private ClusterSideEnum clusterSide = new ClusterSideEnum();

  private ClusterID clusterID = new ClusterID();

  private Bitmap8 options = new Bitmap8();

  private UInt16 manufacturerCode = new UInt16();

  private UInt8 commandID = new UInt8();

  private OctetString payload = new OctetString();

  public RHASendZCLClusterCommand()
  {
    super((byte) 8, (byte) 0);
  }

  /**
   * A null data array fails at data.clone() with NullPointerException. The bytes are copied, not
   * shared, and the sequence and payload are both set before parse() is called.
   */
  public RHASendZCLClusterCommand(byte seqNumb, byte[] data)
  {
    super((byte) 8, (byte) 0);
    setFrameSequence(seqNumb);
    _payload = data.clone();
    parse();
  }

  public RHASendZCLClusterCommand(byte seqNumb, String[] strData)
  {
    super((byte) 8, (byte) 0);
    this.setFrameSequence(seqNumb);
    build(strData);
  }

  /**
   * Leaves the frame sequence as the base constructor set it, because setFrameSequence is not
   * called here.
   */
  public RHASendZCLClusterCommand(String[] strData)
  {
    super((byte) 8, (byte) 0);
    build(strData);
  }

  @Override
  protected void updatePayloadObjects()
  {
    // Capacity 8 matches the eight adds. options sits between clusterID and manufacturerCode, so
    // any new field must be placed by its position in this sequence, not appended at random. The
    // list captures the current field objects, so replacing a field through a setter afterwards
    // needs this method to run again before the list reflects it.
    List<ASerialType> payloadObjs = new ArrayList<>(8);
    payloadObjs.add(addressTableIndex);
    payloadObjs.add(destinationEndpointID);
    payloadObjs.add(clusterSide);
    payloadObjs.add(clusterID);
    payloadObjs.add(options);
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

  public UInt8 getDestinationEndpointID() {

    return destinationEndpointID;
  }

  public void setDestinationEndpointID(UInt8 destinationEndpointID) {

    this.destinationEndpointID = destinationEndpointID;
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

  public Bitmap8 getOptions() {

    return options;
  }

  public void setOptions(Bitmap8 options) {

    this.options = options;
  }

  /**
   * Returns the stored UInt16 itself rather than a copy, so changing it changes this frame.
   */
  public UInt16 getManufacturerCode() {

    return manufacturerCode;
  }

  public void setManufacturerCode(UInt16 manufacturerCode) {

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
