package com.telnoren.serial.types;

import java.util.Arrays;

/**
 * 16 bit short PAN id: exactly two bytes, little-endian, printed most significant byte first. The
 * default 0xFFFF means not set.
 */
public class PanId extends ASerialType {

  public PanId() {
    super();
    byte[] b = new byte[2];
    Arrays.fill(b, (byte)0xFF);
    setValue(b);
  }

  public PanId(byte[] v) {
    super();
    setValue(v);
  }

  public byte[] getValue() {
    return value;
  }

  public void setValue(byte[] v) {
    if (null == v || 2 != v.length) {
      throw new IllegalArgumentException("PanId Must Be Exactly 2 bytes");
    }
    setBytes(v);
  }

  @Override
  public String toString() {
    return String.format("%02x%02x", value[1] & 0xFF, value[0] & 0xFF);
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
