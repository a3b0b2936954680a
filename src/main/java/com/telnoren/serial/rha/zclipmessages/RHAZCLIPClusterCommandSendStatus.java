/*
 * Holds a frame with a status value followed by a 16-bit transaction token, filled either by
 * parse() from raw bytes or by build() from strings. Each constructor passes the same two bytes to
 * ARHAFrame.
 */
package com.telnoren.serial.rha.zclipmessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt16;

import java.util.ArrayList;
import java.util.List;

public class RHAZCLIPClusterCommandSendStatus extends ARHAFrame
{
  private StatusEnum status = new StatusEnum();

  private UInt16 transactionToken = new UInt16();

  public RHAZCLIPClusterCommandSendStatus()
  {
    super((byte) 8, (byte) 128);
  }

  /**
   * data.clone() throws on null. Otherwise the frame stores its own copy before parse() is called.
   */
  public RHAZCLIPClusterCommandSendStatus(byte seqNumb, byte[] data)
  {
    super((byte) 8, (byte) 128);
    setFrameSequence(seqNumb);
    _payload = data.clone();
    parse();
  }

  public RHAZCLIPClusterCommandSendStatus(byte seqNumb, String[] strData)
  {
    super((byte) 8, (byte) 128);
    this.setFrameSequence(seqNumb);
    build(strData);
  }

  public RHAZCLIPClusterCommandSendStatus(String[] strData)
  {
    super((byte) 8, (byte) 128);
    build(strData);
  }

  @Override
  protected void updatePayloadObjects()
  {
    // status is listed before transactionToken. That order is the reverse of the acknowledgement
    // frame, where the token comes first.
    List<ASerialType> payloadObjs = new ArrayList<>(2);
    payloadObjs.add(status);
    payloadObjs.add(transactionToken);
    setPayloadObjects(payloadObjs);
  }

  public StatusEnum getStatus() {

    return status;
  }

  public void setStatus(StatusEnum status) {

    this.status = status;
  }

  public UInt16 getTransactionToken() {

    return transactionToken;
  }

  public void setTransactionToken(UInt16 transactionToken) {

    this.transactionToken = transactionToken;
  }
}
