/*
 * Holds a frame whose whole payload is one 16-bit transaction token, filled either from raw bytes
 * through parse() or from strings through build(), with the same two bytes passed to ARHAFrame in
 * each constructor.
 */
package com.telnoren.serial.rha.zclipmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt16;

import java.util.ArrayList;
import java.util.List;

public class RHAZCLIPClusterCommandResponseTimeout extends ARHAFrame
{
  private UInt16 transactionToken = new UInt16();

  public RHAZCLIPClusterCommandResponseTimeout()
  {
    super((byte) 8, (byte) 130);
  }

  /**
   * A null data array throws at clone(). The sequence and the copied bytes are both set before
   * parse() runs.
   */
  public RHAZCLIPClusterCommandResponseTimeout(byte seqNumb, byte[] data)
  {
    super((byte) 8, (byte) 130);
    setFrameSequence(seqNumb);
    _payload = data.clone();
    parse();
  }

  public RHAZCLIPClusterCommandResponseTimeout(byte seqNumb, String[] strData)
  {
    super((byte) 8, (byte) 130);
    this.setFrameSequence(seqNumb);
    build(strData);
  }

  public RHAZCLIPClusterCommandResponseTimeout(String[] strData)
  {
    super((byte) 8, (byte) 130);
    build(strData);
  }

  @Override
  protected void updatePayloadObjects()
  {
    // A single-entry list. Adding fields here changes what setPayloadObjects receives.
    List<ASerialType> payloadObjs = new ArrayList<>(1);
    payloadObjs.add(transactionToken);
    setPayloadObjects(payloadObjs);
  }

  public UInt16 getTransactionToken() {

    return transactionToken;
  }

  public void setTransactionToken(UInt16 transactionToken) {

    this.transactionToken = transactionToken;
  }
}
