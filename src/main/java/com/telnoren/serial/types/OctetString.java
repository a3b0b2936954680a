package com.telnoren.serial.types;

import java.util.Arrays;

/**
 * One-byte length prefix followed by raw octets, the short form of LongOctetString. A lone 0xFF is
 * the invalid form.
 */
public class OctetString extends AZigBeeType
{
  public OctetString ()
  {
    // A single zero byte, which is an empty payload.
    setBytes ( new byte[] { 0 } );
  }

  /**
   * Expects the encoded form, length byte first: {2, 0xAA, 0xBB}.
   */
  public OctetString ( byte[] v )
  {
    if ( null == v || 1 > v.length )
    {
      throw new IllegalArgumentException ( "OctetString Must Be At Least 1 bytes" );
    }

    int len = v[ 0 ] & 0xff;

    if ( (len + 1) != v.length && 255 != len )
    {
      throw new IllegalArgumentException ( "Octet String Must Be " + ( len + 1 ) + " bytes" );
    }

    if ( 255 == len && 1 != v.length )
    {
      throw new IllegalArgumentException ( "Invalid Octet String Must Be 1 bytes" );
    }

    setBytes ( v );
  }

  /**
   * Drops the length prefix; for the invalid form this is an empty array.
   */
  public byte [] getValue () { return Arrays.copyOfRange( value, 1, value.length ); }

  /**
   * Takes the raw octets and adds the prefix.
   */
  public void setValue ( byte[] v )
  {
    if ( null == v )
    {
      throw new IllegalArgumentException ( "byte array must not be null" );
    }

    if ( 254 < v.length )
    {
      throw new IllegalArgumentException ( "OctetString may contain a maximum of 254 octets" );
    }

    byte[] ba = new byte [ v.length + 1 ];
    ba[ 0 ] = (byte) v.length;
    System.arraycopy( v, 0, ba, 1, v.length );
    setBytes( ba );
  }

  @Override
  public byte getZigBeeTypeId () { return (byte) 0x41; }

  @Override
  public String toString ()
  {
    StringBuilder sb = new StringBuilder();

    for ( byte b : getValue() )
    {
      sb.append( String.format( "%02x", b & 0xff ) );
    }

    return sb.toString();
  }

  @Override
  public int getMinLength () { return 1; }

  @Override
  public int getTypeLength ( byte [] ba, int offset )
  {
    // The invalid form is the prefix byte alone.
    int len = ba[ offset ] & 0xff;
    return 255 == len ? 1 : len + 1;
  }
}
