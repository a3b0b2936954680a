/*
 * Wraps a one-byte sub-error code for network forming, storing and reading it the same way as the
 * other one-byte enum wrappers: a byte goes through serialize into a one-element array for
 * setBytes, and reads come back through deserialize. The nested enum maps known codes to labels.
 * Any other byte is kept and shown as unknown.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class FormingNetworkSubErrorEnum extends ASerialType
{
  public enum     ConcreteFormingNetworkSubErrorEnum
  {
    /**
     * 0xab is the signed byte -85, which is the key used in the lookup map.
     */
    NO_BEACON (               (byte)0xab,                                               "No Beacon" ),
    MMB_INVALID_VALUE (               (byte)(0xFF),                                              "MMB Invalid Value" );

    private byte      code;
    private String    label;

    private ConcreteFormingNetworkSubErrorEnum (byte code, String label)
    {
      this.label = label;
      this.code = code;
    }

    public static ConcreteFormingNetworkSubErrorEnum get ( byte v )
    {
      // Null for every byte except 0xab and 0xff, the only two constants.
      return mapping.get ( v );
    }

    private static Map<Byte, ConcreteFormingNetworkSubErrorEnum> mapping = new HashMap<> ();

    /**
     * Fills the map once at class load; it runs after the map is created because the declaration
     * comes first.
     */
    static
    {
      for ( ConcreteFormingNetworkSubErrorEnum e : ConcreteFormingNetworkSubErrorEnum.values ( ) )
      {
        mapping.put ( e.getCode ( ), e );
      }
    }

    public byte getCode () { return code; }

    public String getLabel () { return label; }
  }


  // byteLength = 1
  public FormingNetworkSubErrorEnum ()
  {
    // New instances start at 0xff, the invalid-value marker.
    setCode ( ConcreteFormingNetworkSubErrorEnum.MMB_INVALID_VALUE.getCode ());
  }

  public FormingNetworkSubErrorEnum ( byte code )
  {
    setCode( code );
  }

  private byte  [] serialize ( byte v )
  {
    final int byteLen         = 1;

    byte ba[] = new byte [ byteLen ];

    for ( int i = 0; i < byteLen; i++ )
    {
      ba[ i ] = (byte) ((v >> 8 * i) & 0xff);
    }

    return ba;
  }

  private byte deserialize ( byte[] v )
  {
    final int byteLen         = 1;

    byte val = 0;

    if ( byteLen != v.length )
    {
      throw new IllegalArgumentException ( "Byte Array must be " + byteLen + " bytes" );
    }

    for ( int i = 0; i < byteLen; i++ )
    {
      // Narrowed back to byte by the compound assignment, so a stored 0xab returns -85.
      val += ( v[ i ] & 0xff) << ( 8 * i );
    }

    return val;
  }

  public byte getValue ( )
  {
    return deserialize( value );
  }

  public void setValue ( byte v )
  {
    byte ba[] = serialize ( v );

    setBytes ( ba );
  }

  public static ConcreteFormingNetworkSubErrorEnum getConcreteFormingNetworkSubErrorEnum ( byte v )
  {
    return ConcreteFormingNetworkSubErrorEnum.get ( v );
  }

  public byte getCode ()
  {
    return deserialize( value );
  }

  private void setCode ( byte v )
  {
    byte ba[] = serialize ( v );

    setBytes( ba );
  }

  public String getLabel ()
  {
    ConcreteFormingNetworkSubErrorEnum e = ConcreteFormingNetworkSubErrorEnum.get ( getCode() );

    String s;

    if ( e == null )
    {
      // Unknown codes give a fixed text with a trailing space and no number.
      s = "Unknown Value ";
    }

    else
    {
      s = e.getLabel();
    }

    return s;
  }


  @Override
  public String toString()
  {
    ConcreteFormingNetworkSubErrorEnum e = ConcreteFormingNetworkSubErrorEnum.get ( getCode() );

    String s;

    // Prints the signed code, for example "No Beacon -85" or "MMB Invalid Value -1".
    if ( e == null )
    {
      s = "Unknown Value " + getCode();
    }
    else
    {
      s = e.getLabel() + " " + getCode();
    }

    return s;
  }

  @Override
  public int getMinLength() { return 1; }

  /**
   * Always one byte; the buffer and offset are not read.
   */
  @Override
  public int getTypeLength( byte [] ba, int offset ) { return 1; }
}
