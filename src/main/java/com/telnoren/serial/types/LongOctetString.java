/*
 * Encodes a raw octet string as a two-byte little-endian length followed by the octets. A prefix
 * of 0xFFFF with no data marks an invalid value. The byte-array constructor validates the prefix,
 * setValue builds it, getValue strips it, and getTypeLength reads it to size the field inside a
 * buffer.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class LongOctetString extends AZigBeeType {
  public LongOctetString() {
    super();
    // Two zero bytes: an empty octet string with length 0.
    byte[] val = new byte[getMinLength()];
    Arrays.fill(val, (byte)0x00);
    setBytes(val);
  }

  public LongOctetString(byte[] v) {
    super();
    if (null == v) {
      throw new IllegalArgumentException("byte array must not be null");
    }
    if (2 > v.length) {
      throw new IllegalArgumentException("LongOctetString Must Be At Least "+(2)+" bytes");
    }
    int len = 0x0000;
    len = (v[0]&0xFF);
    len += ((v[1]&0xFF)<<8);
    // The array length must equal the prefix plus 2, so {0x02,0x00,0xAA,0xBB} passes and
    // {0x02,0x00,0xAA} throws.
    if ((len+2 != v.length) && (0xFFFF != len)) {
      throw new IllegalArgumentException("Long Octet String Must Be "+(len+2)+" bytes");
    }
    if ((0xFFFF == len) && (2 != v.length)) {
      throw new IllegalArgumentException("Invalid Long Octet String Must Be "+2+" bytes");
    }
    setBytes(v);
  }

  public byte[] getValue() {
    // For the invalid marker {0xFF,0xFF} this returns an empty array, the same as for a
    // zero-length value.
    return Arrays.copyOfRange(value, 2, value.length);
  }

  public void setValue(byte[] v) {
    if (null == v) {
      throw new IllegalArgumentException("byte array must not be null");
    }
    // At most 0xFFFE octets, so the prefix can never reach the 0xFFFF marker.
    if (0xFFFE < v.length) {
      throw new IllegalArgumentException("LongOctetString may contain a maximum of "+(0xFFFE)+" octets");
    }

    byte[] ba = new byte[v.length+2];
    ba[0] = (byte)(v.length&0xFF);
    ba[1] = (byte)((v.length>>8)&0xFF);
    for (int i=0; i<v.length; i++) {
      ba[2+i] = v[i];
    }

    setBytes(ba);
  }

  @Override
  public byte getZigBeeTypeId() {
    return (byte)0x43;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i=2; i<value.length; i++) {
      // Each octet prints as two lowercase hex digits after the prefix, so {0x0A,0xFF} gives
      // "0aff".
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
    int len = ba[offset]&0xFF;
    len += ((ba[offset+1]&0xFF)<<8);
    // The result includes the two prefix bytes, so a prefix of 0x05 0x00 gives 7.
    return 0xFFFF == len ? 2 : len+2;
  }

}
