/*
 * Holds a 16-byte key, enforces that exact length on each set and renders the key as 32 lowercase
 * hex digits.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

/**
 * 128-bit security key, sixteen raw bytes. The default is sixteen 0xFF bytes.
 */
public class SecurityKey extends AZigBeeType
{
  public SecurityKey ()
  {
    byte[] bytes = new byte[ 16 ];
    Arrays.fill( bytes, (byte) 0xff );
    setValue ( bytes );
  }

  public SecurityKey ( byte[] v )
  {
    setValue( v );
  }

  public byte [] getValue () { return value; }

  public void setValue ( byte[] v )
  {
    // Null or any other length throws here, so no key of another length reaches setBytes.
    if ( null == v || 16 != v.length )
    {
      throw new IllegalArgumentException ( "SecurityKey Must Be Exactly 16 bytes" );
    }

    setBytes ( v );
  }

  @Override
  public byte getZigBeeTypeId () { return (byte) 0xf1; }

  @Override
  public String toString ()
  {
    StringBuilder sb = new StringBuilder();

    for ( byte b : value )
    {
      // Masking with 0xff keeps a negative byte to two digits: (byte) 0xAB gives "ab", not
      // "ffffffab".
      sb.append( String.format( "%02x", b & 0xff ) );
    }

    return sb.toString();
  }

  @Override
  public int getMinLength () { return 16; }

  @Override
  public int getTypeLength ( byte [] ba, int offset ) { return 16; }
}
