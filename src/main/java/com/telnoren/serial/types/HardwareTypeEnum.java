/*
 * Wraps a one-byte hardware type code as a typed value whose type identifier is 0x30, mapping the
 * byte to a known chip label through the nested enum. A byte goes through serialize into a
 * one-element array stored by setBytes, and getCode or getValue read it back with deserialize.
 * Bytes with no matching constant are kept and reported as unknown.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class HardwareTypeEnum extends AZigBeeType
{
  public enum     ConcreteHardwareTypeEnum
  {
    /**
     * Codes 0x01 to 0x03 are positive bytes; 0xff is stored as -1.
     */
    EM250 (               (byte)0x01,                                               "EM250" ),
    EM357 (               (byte)0x02,                                               "EM357" ),
    STM32W108 (               (byte)0x03,                                               "STM32W108" ),
    MMB_INVALID_VALUE (               (byte)(0xFF),                                              "MMB Invalid Value" );

    private byte      code;
    private String    label;

    private ConcreteHardwareTypeEnum (byte code, String label)
    {
      this.label = label;
      this.code = code;
    }

    public static ConcreteHardwareTypeEnum get ( byte v )
    {
      // Returns null for any byte other than 1, 2, 3 and -1.
      return mapping.get ( v );
    }

    private static Map<Byte, ConcreteHardwareTypeEnum> mapping = new HashMap<> ();

    /**
     * Runs once at class load, after the map exists, since its declaration comes first.
     */
    static
    {
      for ( ConcreteHardwareTypeEnum e : ConcreteHardwareTypeEnum.values ( ) )
      {
        mapping.put ( e.getCode ( ), e );
      }
    }

    public byte getCode () { return code; }

    public String getLabel () { return label; }
  }


  // byteLength = 1
  public HardwareTypeEnum ()
  {
    // New instances start at 0xff, the invalid-value marker, until setValue is called.
    setCode ( ConcreteHardwareTypeEnum.MMB_INVALID_VALUE.getCode ());
  }

  public HardwareTypeEnum ( byte code )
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

    // value must hold exactly one byte or reading fails here.
    if ( byteLen != v.length )
    {
      throw new IllegalArgumentException ( "Byte Array must be " + byteLen + " bytes" );
    }

    for ( int i = 0; i < byteLen; i++ )
    {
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

  public static ConcreteHardwareTypeEnum getConcreteHardwareTypeEnum ( byte v )
  {
    return ConcreteHardwareTypeEnum.get ( v );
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
    ConcreteHardwareTypeEnum e = ConcreteHardwareTypeEnum.get ( getCode() );

    String s;

    // Unmapped bytes give a fixed text with a trailing space and no number.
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
  public byte getZigBeeTypeId ()
  {
    // Fixed type identifier reported for this value type.
    return (byte)0x30;
  }

  @Override
  public String toString()
  {
    ConcreteHardwareTypeEnum e = ConcreteHardwareTypeEnum.get ( getCode() );

    String s;

    if ( e == null )
    {
      // For example code 2 prints "EM357 2", and an unmapped 0x09 prints "Unknown Value 9".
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
