/*
 * Holds a length-prefixed octet string. Byte 0 counts the payload bytes that follow, and a count
 * of 0xFF marks a one-byte value with no payload. The array constructor validates an
 * already-prefixed array, setValue builds the prefix from a raw payload, and getTypeLength reads
 * the prefix to measure the field inside a larger buffer.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class LSBBinaryTypeFourBytes extends AZigBeeType
{
  public LSBBinaryTypeFourBytes()
  {
    // The default is the single byte 0, an empty payload.
    byte[] val = new byte[this.getMinLength()];
    Arrays.fill(val, (byte) 0);
    this.setBytes(val);
  }

  public LSBBinaryTypeFourBytes(byte[] v)
  {
    if (v == null)
    {
      throw new IllegalArgumentException("byte array must not be null");
    }
    int len = 0;
    if (1 > v.length)
    {
      throw new IllegalArgumentException("LSBBinaryTypeFourBytes Must Be At Least " + this.getMinLength() + " bytes");
    }

    len = v[0] & 0xff;
    // [02 AA BB] passes, while [02 AA] throws and asks for 3 bytes.
    if (((len + 1) != v.length) && (0xff != len))
    {
      throw new IllegalArgumentException("LSB Binary Type Four Bytes Must Be " + (len + 1) + " bytes");
    }

    if ((0xff == len) && (1 != v.length))
    {
      throw new IllegalArgumentException("Invalid LSB Binary Type Four Bytes Must Be 1 bytes");
    }
    this.setBytes(v);
  }

  /**
   * For both [00] and [FF] this returns an empty array.
   */
  public byte[] getValue() { return Arrays.copyOfRange(this.value, 1, this.value.length); }

  public void setValue(byte[] v)
  {
    if (v == null)
    {
      throw new IllegalArgumentException("byte array must not be null");
    }

    // The cap is 254 because a prefix of 255 would read back as the no-payload marker.
    if (0xFE < v.length)
    {
      throw new IllegalArgumentException("LSBBinaryTypeFourBytes may contain a maximum of 254 octets");
    }
    byte[] ba = new byte[v.length + 1];
    ba[0] = (byte)(v.length & 0xff);
    for (int i = 0; i < v.length; i++)
    {
      ba[1 + i] = v[i];
    }
    this.setBytes(ba);
  }

  public byte getZigBeeTypeId()
  {
    return 0x48;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // Prints the payload from its last byte to its first, two hex digits each, so [02 AA 0B]
    // prints "0baa" and an empty payload prints "".
    for (int i = (this.value.length - 1); i >= 1; i--)
    {
      String s = Integer.toHexString(this.value[i] & 0xff);
      if (1 == s.length()) sb.append("0");
      sb.append(s);
    }
    return sb.toString();
  }

  public int getMinLength()
  {
    return 1;
  }

  public int getTypeLength(byte[] ba, int offset)
  {
    return (0xff == (ba[offset] & 0xff)) ? 1 : (ba[offset] & 0xff) + 1;
  }
}
