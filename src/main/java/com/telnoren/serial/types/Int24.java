/*
 * Holds a signed 24-bit value in three little-endian bytes with type identifier 0x2a. Accepted
 * values run from -8388607 to 8388607, and -8388608 is the invalid marker set by the no-argument
 * constructor and still accepted by checkValue.
 */
package com.telnoren.serial.types;

public class Int24 extends AZigBeeType
{
  static final public int MIN_VALUE     = -8388607;
  static final public int MAX_VALUE     =  8388607;
  static final public int INVALID_VALUE = -8388608;

  // byteLength = 3
  public Int24 ()
  {
    setBytes( serialize(INVALID_VALUE ));
  }

  public Int24 ( int v )
  {
    checkValue ( v );

    byte val[] = serialize ( v );

    setBytes( val );
  }

  private byte  [] serialize ( int v )
  {
    final int byteLen         = 3;

    byte ba[] = new byte [ byteLen ];

    for ( int i = 0; i < byteLen; i++ )
    {
      // Only the low three bytes of the int are written, so the range check before this call is
      // what keeps a value from being cut.
      ba[ i ] = (byte) ((v >> 8 * i) & 0xff);
    }

    return ba;
  }

  private int deserialize ( byte[] v )
  {
    final int byteLen         = 3;

    int val = 0;

    if ( byteLen != v.length )
    {
      throw new IllegalArgumentException ( "Byte Array must be " + byteLen + " bytes" );
    }

    for ( int i = 0; i < byteLen; i++ )
    {
      val += ( v[ i ] & 0xff) << ( 8 * i );
    }

    // Sign-extends bit 23: 0xFFFFFF gives 0x7FFFFF - 0x800000 = -1.
    return (0x7fffff & val) - (val & ~0x7fffff);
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
    // Values below MIN_VALUE are rejected, except the invalid marker.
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
  public byte getZigBeeTypeId () { return (byte)0x2a; }

  @Override
  public  String toString()
  {
    return "" + deserialize( value );
  }

  @Override
  public int getMinLength() { return 3; }

  @Override
  public int getTypeLength( byte [] ba, int offset ) { return 3; }
}
