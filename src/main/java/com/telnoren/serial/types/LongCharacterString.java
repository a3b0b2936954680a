/*
 * Encodes text as a two-byte little-endian length followed by the string's bytes. A length of
 * 0xFFFF with no following bytes marks an invalid string, for which getValue returns null. The
 * byte-array constructor checks the prefix against the array size. setValue builds the prefix
 * itself, and getTypeLength computes the encoded size while parsing a buffer.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class LongCharacterString extends AZigBeeType {
  public LongCharacterString() {
    super();
    // Stores the two bytes 0x00 0x00, an empty string.
    setValue("");
  }

  public LongCharacterString(byte[] v) {
    super();
    if (null == v) {
      throw new IllegalArgumentException("Byte array must not be null");
    }
    if (2 > v.length) {
      throw new IllegalArgumentException("LongCharacterString Must Be At Least "+(2)+" bytes");
    }
    int len = 0x0000;
    len = (v[0]&0xFF);
    len += ((v[1]&0xFF)<<8);
    // For example, {0x03,0x00,'a','b','c'} passes; a 0xFFFF prefix skips this check and is handled
    // by the next one.
    if ((len+2 != v.length) && (0xFFFF != len)) {
      throw new IllegalArgumentException("Long Character String Must Be "+(len+2)+" bytes");
    }
    if ((0xFFFF == len) && (2 != v.length)) {
      // The invalid marker is accepted only as the bare two-byte array {0xFF,0xFF}.
      throw new IllegalArgumentException("Invalid Long Character String Must Be "+2+" bytes");
    }
    setBytes(v);
  }

  public LongCharacterString(String a) {
    super();
    setValue(a);
  }

  public String getValue() {
    byte[] len = Arrays.copyOf(value, 2);
    byte[] invalidLen = new byte[2];
    Arrays.fill(invalidLen, (byte)0xFF);
    if (Arrays.equals(len, invalidLen)) {
      return null;
    }
    byte[] ba = Arrays.copyOfRange(value, 2, value.length);
    return new String(ba);
  }

  public void setValue(String v) {
    if (null == v) {
      throw new IllegalArgumentException("String value must not be null");
    }
    // The cap of 0xFFFE keeps a real length from ever equalling the 0xFFFF invalid marker; the
    // count is of bytes in the platform default charset.
    if (0xFFFE < v.getBytes().length) {
      throw new IllegalArgumentException("LongCharacterString may contain a maximum of "+(0xFFFE)+" characters");
    }

    byte[] str = v.getBytes();
    byte[] ba = new byte[str.length+2];
    // length prefix counts the encoded bytes that follow
    ba[0] = (byte)(str.length&0xFF);
    // A string of 300 bytes gives the prefix 0x2C 0x01.
    ba[1] = (byte)((str.length>>8)&0xFF);
    for (int i=0; i<str.length; i++) {
      ba[2+i] = str[i];
    }

    setBytes(ba);
  }

  @Override
  public byte getZigBeeTypeId() {
    return (byte)0x44;
  }

  @Override
  public String toString() {
    return getValue();
  }

  @Override
  public int getMinLength() {
    return 2;
  }

  @Override
  public int getTypeLength(byte[] ba, int offset) {
    int len = ba[offset]&0xFF;
    len += ((ba[offset+1]&0xFF)<<8);
    // The offset and offset+1 positions must lie inside ba; the invalid marker occupies only its
    // two prefix bytes.
    return 0xFFFF == len ? 2 : len+2;
  }

}
