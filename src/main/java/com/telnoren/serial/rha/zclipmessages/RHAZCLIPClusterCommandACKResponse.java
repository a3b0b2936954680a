/*
 * Holds a two-field frame, a 16-bit transaction token followed by an 8-bit response code, filled
 * by parse() from bytes or by build() from strings. Each constructor passes the same two bytes to
 * ARHAFrame.
 */
package com.telnoren.serial.rha.zclipmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHAZCLIPClusterCommandACKResponse extends ARHAFrame
{
  private UInt16 transactionToken = new UInt16();

  private UInt8 responseCode = new UInt8();

  public RHAZCLIPClusterCommandACKResponse()
  {
    super((byte) 8, (byte) 129);
  }

  /**
   * Throws NullPointerException when data is null. The frame keeps a clone, so the caller may
   * reuse its array.
   */
  public RHAZCLIPClusterCommandACKResponse(byte seqNumb, byte[] data)
  {
    super((byte) 8, (byte) 129);
    setFrameSequence(seqNumb);
    _payload = data.clone();
    parse();
  }

  public RHAZCLIPClusterCommandACKResponse(byte seqNumb, String[] strData)
  {
    super((byte) 8, (byte) 129);
    this.setFrameSequence(seqNumb);
    build(strData);
  }

  public RHAZCLIPClusterCommandACKResponse(String[] strData)
  {
    super((byte) 8, (byte) 129);
    build(strData);
  }

  @Override
  protected void updatePayloadObjects()
  {
    // The token goes first and the code second. Swapping the adds swaps the order the base class
    // receives.
    List<ASerialType> payloadObjs = new ArrayList<>(2);
    payloadObjs.add(transactionToken);
    payloadObjs.add(responseCode);
    setPayloadObjects(payloadObjs);
  }

  public UInt16 getTransactionToken() {

    return transactionToken;
  }

  public void setTransactionToken(UInt16 transactionToken) {

    this.transactionToken = transactionToken;
  }

  public UInt8 getResponseCode() {

    return responseCode;
  }

  public void setResponseCode(UInt8 responseCode) {

    this.responseCode = responseCode;
  }
}
