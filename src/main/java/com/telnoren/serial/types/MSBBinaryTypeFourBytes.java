/*
 * Stores a byte sequence behind a single length byte, with 0xFF reserved as an invalid marker that
 * stands alone. The constructor that takes an array checks the prefix against the array size.
 * setValue writes the prefix. getValue and toString skip it, and getTypeLength reads it to find
 * the field's size in a buffer.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class MSBBinaryTypeFourBytes extends AZigBeeType {
  public MSBBinaryTypeFourBytes() {
    super();
    byte[] val = new byte[getMinLength()];
    Arrays.fill(val, (byte)0x00);
    // The default is the single byte 0x00, an empty value.
    setBytes(val);
  }

  public MSBBinaryTypeFourBytes(byte[] v) {
    super();
    if (null == v) {
      throw new IllegalArgumentException("byte array must not be null");
    }
    if (1 > v.length) {
      throw new IllegalArgumentException("MSBBinaryTypeFourBytes Must Be At Least "+(1)+" bytes");
    }
    int len = 0x0000;
    len = (v[0]&0xFF);
    // For example, {0x02,0xAB,0xCD} passes; a 0xFF prefix skips this check and must then be the
    // only byte.
    if ((len+1 != v.length) && (0xFF != len)) {
      throw new IllegalArgumentException("MSB Binary Type Four Bytes Must Be "+(len+1)+" bytes");
    }
    if ((0xFF == len) && (1 != v.length)) {
      throw new IllegalArgumentException("Invalid MSB Binary Type Four Bytes Must Be "+1+" bytes");
    }
    setBytes(v);
  }

  public byte[] getValue() {
    return Arrays.copyOfRange(value, 1, value.length);
  }

  public void setValue(byte[] v) {
    if (null == v) {
      throw new IllegalArgumentException("byte array must not be null");
    }
    // Up to 0xFE bytes are allowed, which keeps 0xFF free as the invalid marker.
    if (0xFE < v.length) {
      throw new IllegalArgumentException("MSBBinaryTypeFourBytes may contain a maximum of "+(0xFE)+" octets");
    }

    byte[] ba = new byte[v.length+1];
    ba[0] = (byte)(v.length&0xFF);
    for (int i=0; i<v.length; i++) {
      ba[1+i] = v[i];
    }

    setBytes(ba);
  }

  @Override
  public byte getZigBeeTypeId() {
    return (byte)0x48;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Starts at 1 to skip the length byte, so {0x02,0xAB,0xCD} prints "abcd".
    for (int i=1; i<value.length; i++) {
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
    return 1;
  }

  @Override
  public int getTypeLength(byte[] ba, int offset) {
    int len = ba[offset]&0xFF;
    // A prefix of 0x03 gives 4, and 0xFF gives 1 because the marker has no data.
    return 0xFF == len ? 1 : len+1;
  }

}
