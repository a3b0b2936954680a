/*
 * Holds a signed 16-bit value as two little-endian bytes with type identifier 0x29. Values from
 * -32767 to 32767 are accepted, and -32768 is kept as the invalid marker that the no-argument
 * constructor stores.
 */
package com.telnoren.serial.types;

public class Int16 extends AZigBeeType
{
  static final public int MIN_VALUE     = -32767;
  static final public int MAX_VALUE     =  32767;
  static final public int INVALID_VALUE = -32768;

  // byteLength = 2
  public Int16 ()
  {
    setBytes( serialize(INVALID_VALUE ));
  }

  public Int16 ( int v )
  {
    checkValue ( v );

    byte val[] = serialize ( v );

    setBytes( val );
  }

  private byte  [] serialize ( int v )
  {
    final int byteLen         = 2;

    byte ba[] = new byte [ byteLen ];

    for ( int i = 0; i < byteLen; i++ )
    {
      // Little-endian: -2 becomes FE FF.
      ba[ i ] = (byte) ((v >> 8 * i) & 0xff);
    }

    return ba;
  }

  private int deserialize ( byte[] v )
  {
    final int byteLen         = 2;

    int val = 0;

    // Throws unless exactly two bytes are held.
    if ( byteLen != v.length )
    {
      throw new IllegalArgumentException ( "Byte Array must be " + byteLen + " bytes" );
    }

    for ( int i = 0; i < byteLen; i++ )
    {
      val += ( v[ i ] & 0xff) << ( 8 * i );
    }

    // Sign-extends bit 15: 0xFFFF gives 0x7FFF - 0x8000 = -1, and 0x8000 gives 0 - 0x8000 =
    // -32768.
    return (0x7fff & val) - (val & ~0x7fff);
  }

  public int getValue ( )
  {
    return deserialize( value );
  }

  public void setValue ( int v )
  {
    checkValue ( v );

    byte ba[] = serialize ( v );

    setBytes ( ba );
  }

  private void checkValue ( int v )
  {
    // The invalid marker is let through even though it lies below MIN_VALUE.
    if ( v < MIN_VALUE && v != INVALID_VALUE )
    {
      throw new IllegalArgumentException ( "Value " + v + " is less than the Minimum Value" );
    }

    if ( v > MAX_VALUE && v != INVALID_VALUE )
    {
      throw new IllegalArgumentException ( "Value " + v + " is greater than the Maximum Value" );
    }
  }

  @Override
  public byte getZigBeeTypeId () { return (byte)0x29; }

  @Override
  public String toString()
  {
    return "" + deserialize( value );
  }

  @Override
  public int getMinLength() { return 2; }

  @Override
  public int getTypeLength( byte [] ba, int offset ) { return 2; }
}
