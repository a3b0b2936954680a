/*
 * Holds an eight-byte IEEE address as a typed value with type identifier 0xf0, rejecting null or
 * any other length, and prints it as hex with the last stored byte first.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class IEEEAddress extends AZigBeeType
{
  // byteLength = 8
  public IEEEAddress ()
  {
    // Defaults to all 0xff bytes.
    byte[] bytes = new byte[ 8 ];
    Arrays.fill( bytes, (byte) 0xff );
    setValue ( bytes );
  }

  public IEEEAddress ( byte[] v )
  {
    setValue( v );
  }

  public byte [] getValue () { return value; }

  public void setValue ( byte[] v )
  {
    if ( v == null )
    {
      throw new IllegalArgumentException ( "Byte Array Must Not Be Null" );
    }

    if ( 8 != v.length  )
    {
      throw new IllegalArgumentException ( "IEEEAddress Must Be Exactly 8 bytes" );
    }

    setBytes ( v );
  }

  @Override
  public byte getZigBeeTypeId () { return (byte)0xf0; }

  @Override
  public String toString ()
  {
    StringBuilder sb = new StringBuilder();

    // Walks from the last byte down, so stored 11 22 33 44 55 66 77 88 prints as 8877665544332211;
    // single hex digits get a leading zero.
    for ( int i = value.length - 1; i >= 0; i-- )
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
  public int getMinLength() { return 8; }

  @Override
  public int getTypeLength( byte [] ba, int offset ) { return 8; }
}
