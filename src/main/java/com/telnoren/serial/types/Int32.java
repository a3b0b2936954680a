/*
 * Holds a signed 32-bit value in four little-endian bytes with type identifier 0x2b, passed around
 * as a long. Accepted values run from -2147483647 to 2147483647, and -2147483648 is the invalid
 * marker stored by the no-argument constructor.
 */
package com.telnoren.serial.types;

public class Int32 extends AZigBeeType
{
  static final public long MIN_VALUE     = -2147483647L;
  static final public long MAX_VALUE     =  2147483647L;
  static final public long INVALID_VALUE = -2147483648L;

  // byteLength = 4
  public Int32 ()
  {
    setBytes( serialize ( INVALID_VALUE ));
  }

  public Int32 ( long v )
  {
    checkValue ( v );

    byte val[] = serialize ( v );

    setBytes( val );
  }

  private byte  [] serialize ( long v )
  {
    final int byteLen         = 4;

    byte ba[] = new byte [ byteLen ];

    for ( int i = 0; i < byteLen; i++ )
    {
      ba[ i ] = (byte) ((v >> 8 * i) & 0xff);
    }

    return ba;
  }

  private long deserialize ( byte[] v )
  {
    final int byteLen         = 4;

    long val = 0;

    if ( byteLen != v.length )
    {
      throw new IllegalArgumentException ( "Byte Array must be " + byteLen + " bytes" );
    }

    for ( int i = 0; i < byteLen; i++ )
    {
      // The cast to long before shifting keeps a top byte of 0x80 or more from turning negative,
      // as it would in an int shift by 24.
      val += ( (long) (v[ i ] & 0xff)) << ( 8 * i );
    }

    // Sign-extends bit 31: 0xFFFFFFFF gives 0x7FFFFFFF - 0x80000000 = -1.
    return (0x7fffffffL & val) - (val & ~0x7fffffffL);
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
    // A long argument can go beyond the four-byte range, so both bounds are checked, with the
    // marker exempt.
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
  public byte getZigBeeTypeId () { return (byte)0x2b; }

  @Override
  public String toString()
  {
    return "" + deserialize( value );
  }

  @Override
  public int getMinLength() { return 4; }

  @Override
  public int getTypeLength( byte [] ba, int offset ) { return 4; }
}
