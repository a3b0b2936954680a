/*
 * Holds a two-byte node identifier as a raw array, defaulting to 0xFF 0xFF. toString prints the
 * bytes from last to first, so {0x34,0x12} shows as "1234".
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class NodeId extends ASerialType{

  public NodeId() {
    super();
    byte[] b = new byte[2];
    Arrays.fill(b, (byte)0xFF);
    setValue(b);
  }

  public NodeId(byte[] v) {
    super();
    setValue(v);
  }

  public byte [] getValue() {
    // Returns the inherited field itself, so changes to the returned array change this object's
    // stored bytes.
    return value;
  }

  public void setValue(byte[] v) {
    if (null == v) {
      throw new IllegalArgumentException("Byte Array Must Not Be Null");
    }
    if ( 2 != v.length) {
      // Only arrays of exactly two bytes are accepted; null or any other length throws
      // IllegalArgumentException.
      throw new IllegalArgumentException("NodeId Must Be Exactly "+2+" bytes");
    }
    setBytes(v);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    for (int i=value.length-1; i >= 0; i--) {
      String s = Integer.toHexString(value[i] & 0xFF);
      if (1 == s.length()) {
        sb.append("0");
      }
      sb.append(s);
    }
    return sb.toString();
  }

  @Override
  public int getMinLength() {
    return 2;
  }

  @Override
  public int getTypeLength(byte[] ba, int offset) {
    return 2;
  }

}
