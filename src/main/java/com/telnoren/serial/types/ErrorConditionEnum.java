/*
 * Wraps a one-byte error condition code held by the ASerialType base, and maps that byte to a
 * named constant and display label through the nested enum's lookup table. Constructors and
 * setValue turn a byte into a one-element array and store it with setBytes, while getCode and
 * getValue read it back from value through deserialize. A code with no matching constant is kept
 * as it is and reported as "Unknown Value". Both length methods report one byte whatever the
 * buffer or offset.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class ErrorConditionEnum extends ASerialType
{
  /**
   * Known codes with their labels. Codes above 0x7f, such as 0xb0 and 0xff, are stored as negative
   * bytes, so 0xb0 is -80 and 0xff is -1 when compared or printed.
   */
  public enum     ConcreteErrorConditionEnum
  {
    NETWORK_RESERVED (               (byte)0x00,                                               "Network Reserved" ),
    RESET_ERROR (               (byte)0x10,                                               "Reset Error" ),
    SYNCHRONIZATION_ERROR (               (byte)0x20,                                               "Synchronization Error" ),
    LOCAL_BOOTLOAD_ERROR (               (byte)0xb0,                                               "Local Bootload Error" ),
    NETWORK_SCANNING_ERROR (               (byte)0x01,                                               "Network Scanning Error" ),
    OTA_CLIENT_BOOTLOAD_ERROR (               (byte)0xb1,                                               "OTA Client Bootload Error" ),
    NETWORK_KEY_ESTABLISHMENT_ERROR (               (byte)0x02,                                               "Network Key Establishment Error" ),
    NETWORK_SERVICE_DISCOVERY_AND_BINDING_ERROR (               (byte)0x03,                                               "Network Service Discovery and Binding Error" ),
    NETWORK_FORMING_NETWORK_ERROR (               (byte)0x04,                                               "Network Forming Network Error" ),
    MMB_INVALID_VALUE (               (byte)(0xFF),                                              "MMB Invalid Value" );

    private byte      code;
    private String    label;

    private ConcreteErrorConditionEnum (byte code, String label)
    {
      this.label = label;
      this.code = code;
    }

    /**
     * Returns null for any byte not listed among the constants, which getLabel and toString below
     * treat as an unknown value.
     */
    public static ConcreteErrorConditionEnum get ( byte v )
    {
      return mapping.get ( v );
    }

    /**
     * Keyed by boxed Byte, so a lookup must pass the same signed byte that getCode returns; it is
     * built once when the enum class loads.
     */
    private static Map<Byte, ConcreteErrorConditionEnum> mapping = new HashMap<> ();

    /**
     * Runs after every constant and the empty map exist, because the map's declaration comes
     * before this block; each constant's code is distinct, so no entry overwrites another.
     */
    static
    {
      for ( ConcreteErrorConditionEnum e : ConcreteErrorConditionEnum.values ( ) )
      {
        mapping.put ( e.getCode ( ), e );
      }
    }

    public byte getCode () { return code; }

    public String getLabel () { return label; }
  }


  // byteLength = 1
  public ErrorConditionEnum ()
  {
    // New instances start at 0xff, the invalid-value marker.
    setCode ( ConcreteErrorConditionEnum.MMB_INVALID_VALUE.getCode ());
  }

  public ErrorConditionEnum ( byte code )
  {
    setCode( code );
  }

  private byte  [] serialize ( byte v )
  {
    final int byteLen         = 1;

    byte ba[] = new byte [ byteLen ];

    for ( int i = 0; i < byteLen; i++ )
    {
      // With one byte the shift is zero, so this copies v unchanged.
      ba[ i ] = (byte) ((v >> 8 * i) & 0xff);
    }

    return ba;
  }

  private byte deserialize ( byte[] v )
  {
    final int byteLen         = 1;

    byte val = 0;

    // Reading fails unless value holds exactly one byte.
    if ( byteLen != v.length )
    {
      throw new IllegalArgumentException ( "Byte Array must be " + byteLen + " bytes" );
    }

    for ( int i = 0; i < byteLen; i++ )
    {
      // The compound assignment narrows back to byte, so a stored 0xb1 comes back as -79, matching
      // the enum's code and its map key.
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

  public static ConcreteErrorConditionEnum getConcreteErrorConditionEnum ( byte v )
  {
    return ConcreteErrorConditionEnum.get ( v );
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
    ConcreteErrorConditionEnum e = ConcreteErrorConditionEnum.get ( getCode() );

    String s;

    // Unmapped codes give a fixed text with a trailing space and no number.
    if ( e == null )
    {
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
    ConcreteErrorConditionEnum e = ConcreteErrorConditionEnum.get ( getCode() );

    String s;

    // The number is the signed byte, so 0xb0 prints as "Local Bootload Error -80" and an unmapped
    // 0x50 as "Unknown Value 80".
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

  @Override
  public int getTypeLength( byte [] ba, int offset ) { return 1; }
}
