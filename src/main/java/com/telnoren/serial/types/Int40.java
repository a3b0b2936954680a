/*
 * Holds a signed 40-bit value in five little-endian bytes with type identifier 0x2c. Accepted
 * values run from -549755813887 to 549755813887, and -549755813888 is the invalid marker set by
 * the no-argument constructor.
 */
package com.telnoren.serial.types;

public class Int40 extends AZigBeeType
{
  static final public long MIN_VALUE     = -549755813887L;
  static final public long MAX_VALUE     =  549755813887L;
  static final public long INVALID_VALUE = -549755813888L;

  // byteLength = 5
  public Int40 ()
  {
    setBytes( serialize ( INVALID_VALUE ));
  }

  public Int40 ( long v )
  {
    checkValue ( v );

    byte val[] = serialize ( v );

    setBytes( val );
  }

  private byte  [] serialize ( long v )
  {
    final int byteLen         = 5;

    byte ba[] = new byte [ byteLen ];

    for ( int i = 0; i < byteLen; i++ )
    {
      // Writes the low five bytes of v, least significant first.
      ba[ i ] = (byte) ((v >> 8 * i) & 0xff);
    }

    return ba;
  }

  private long deserialize ( byte[] v )
  {
    final int byteLen         = 5;

    long val = 0;

    if ( byteLen != v.length )
    {
      throw new IllegalArgumentException ( "Byte Array must be " + byteLen + " bytes" );
    }

    for ( int i = 0; i < byteLen; i++ )
    {
      // The long cast is needed because an int shifted by 32 would wrap to a shift of 0.
      val += ( (long) (v[ i ] & 0xff)) << ( 8 * i );
    }

    // Sign-extends bit 39: bytes 00 00 00 00 80 give 0x8000000000, which becomes -549755813888,
    // the invalid marker.
    return (0x7fffffffffL & val) - (val & ~0x7fffffffffL);
  }

  public long getValue ( )
  {
    return deserialize( value );
  }

  public void setValue ( long v )
  {
    checkValue ( v );

    byte ba[] = serialize ( v );

    setBytes ( ba );
  }

  private void checkValue ( long v )
  {
    // The invalid marker passes even though it is below MIN_VALUE.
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
  public byte getZigBeeTypeId () { return (byte)0x2c; }

  @Override
  public String toString()
  {
    return "" + deserialize( value );
  }

  @Override
  public int getMinLength() { return 5; }

  @Override
  public int getTypeLength( byte [] ba, int offset )
  {
    return 5;
  }
}
