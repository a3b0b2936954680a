/*
 * Stores an install code as a length byte followed by that many payload bytes, where a length byte
 * of 255 standing alone marks an invalid code with no payload. The byte-array constructor checks
 * an array that already has its prefix, while setValue takes the raw payload and adds the prefix.
 * getValue and toString both drop the prefix.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class InstallCode extends ASerialType
{
  // byteLength = Unknown
  public InstallCode ()
  {
  }

  public InstallCode ( byte[] v )
  {
    if ( v == null )
    {
      throw new IllegalArgumentException ( "Byte array must not be null" );
    }

    final int minLength = 1;

    int len = 0;

    if ( minLength > v.length )
    {
      throw new IllegalArgumentException ( "InstallCode Must Be At Least " + minLength + " bytes" );
    }

    len = v[ 0 ] & 0xff;

    // Example: {0x02, a, b} passes, while {0x03, a, b} fails with "Must Be 4 bytes".
    if ( (len + 1) != v.length  && 255 != len )
    {
      throw new IllegalArgumentException ( "Install Code Must Be " + ( len + 1 ) + " bytes" );
    }

    // A 255 prefix must be the whole array.
    if ( 255 == len && 1 != v.length )
    {
      throw new IllegalArgumentException ( "Invalid Install Code Must Be 1 bytes" );
    }

    setBytes ( v );
  }

  /**
   * For the lone 255 marker this returns an empty array.
   */
  public byte [] getValue () { return Arrays.copyOfRange( value, 1, value.length ); }

  public void setValue ( byte[] v )
  {
    if ( v == null )
    {
      throw new IllegalArgumentException ( "byte array must not be null" );
    }

    // Capping the payload at 254 keeps the prefix from reaching 255, the invalid marker.
    if ( 254 < v.length )
    {
      throw new IllegalArgumentException ( "InstallCode may contain a maximum of 254 octets" );
    }

    byte ba[] = new byte [ v.length + 1 ];

    ba[ 0 ] = (byte) ( v.length & 0xff );

    for ( int i = 0; i < v.length; i++ )
    {
      ba[ 1 + i ] = v[ i ];
    }

    setBytes( ba );
  }

  @Override
  public String toString ()
  {
    StringBuilder sb = new StringBuilder();

    for ( int i = 1; i < value.length; i++ )
    {
      String s = Integer.toHexString( value[ i ] & 0xff );

      if ( 1 == s.length () )
      {
        sb.append( "0" );
      }

      sb.append( s );
    }

    return sb.toString();
  }

  @Override
  public int getMinLength() { return 1; }

  @Override
  public int getTypeLength( byte [] ba, int offset )
  {
    // Reads the prefix at offset: 0x10 gives 17 bytes, and 255 gives 1.
    return 255 == ( ba[ offset ] & 0xff ) ? 1 : ( ba[ offset ] & 0xff ) + 1;
  }
}
