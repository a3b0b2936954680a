/*
 * Wraps a one-byte key-establishment sub-error code held in the base type's value array, with a
 * nested enum that pairs the known codes with display labels. The constructors and setValue store
 * any byte without checking it against the enum. getCode and getValue both read it back. getLabel
 * and toString look the code up through the enum's reverse map and fall back to "Unknown Value"
 * text for codes with no constant.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class KeyEstablishmentSubErrorEnum extends ASerialType
{
  public static enum ConcreteKeyEstablishmentSubErrorEnum
  {
    DISCOVERY_FAILED((byte) 0x00, "Discovery Failed"), 
    NO_LOCAL_CERTIFICATES((byte) 0x01, "No Local Certificates"), 
    NO_LOCAL_RESOURCES((byte) 0x02, "No Local Resources"), 
    PARTNER_NO_RESOURCES((byte) 0x03, "Partner No Resources"), 
    TIMEOUT_OCCURRED((byte) 0x04, "Timeout Occurred"), 
    MESSAGE_SEND_FAILURE((byte) 0x06, "Message Send Failure"), 
    PARTNER_SENT_TERMINATE((byte) 0x07, "Partner Sent Terminate"), 
    INVALID_PARTNER_MESSAGE((byte) 0x08, "Invalid Partner Message"), 
    BAD_CERTIFICATE_ISSUER((byte) 0x09, "Bad Certificate Issuer"), 
    KEY_CONFIRMATION_FAILURE((byte) 0x0A, "Key Confirmation Failure"),
    BAD_KEY_ESTABLISHMENT_SUITE((byte) 0x0B, "Bad Key Establishment Suite"), 
    KEY_TABLE_FULL((byte) 0x0C, "Key Table Full"), 
    NO_KEY_ESTABLISHMENT_ALLOWED((byte) 0x0D, "No Key Establishment Allowed"),  
    
    MMB_INVALID_VALUE((byte) 0xFF, "MMB Invalid Value");

    private byte code;
    private String label;
    /**
     * Filled by the static block below, which must stay after this declaration: static
     * initializers run in textual order, and the block would otherwise put into a null map.
     */
    private static Map<Byte, ConcreteKeyEstablishmentSubErrorEnum> mapping = new HashMap<Byte, ConcreteKeyEstablishmentSubErrorEnum>();

    static
    {
      // Build Reverse Mapping for faster lookups
      for (ConcreteKeyEstablishmentSubErrorEnum e : values())
      {
        mapping.put(e.getCode(), e);
      }
    }

    private ConcreteKeyEstablishmentSubErrorEnum(byte code, String label)
    {
      this.label = label;
      this.code = code;
    }

    /**
     * Returns null for codes with no constant, such as 0x05 or 0x0E.
     */
    static public ConcreteKeyEstablishmentSubErrorEnum get(byte v)
    {
      return mapping.get(v);
    }

    public byte getCode()
    {
      return this.code;
    }

    public String getLabel()
    {
      return this.label;
    }
  }

  public KeyEstablishmentSubErrorEnum()
  {
    // A new instance holds 0xFF, the MMB_INVALID_VALUE code.
    this.setCode(ConcreteKeyEstablishmentSubErrorEnum.MMB_INVALID_VALUE.getCode());
  }

  public KeyEstablishmentSubErrorEnum(byte code)
  {
    this.setCode(code);
  }

  private byte[] serialize(byte v)
  {
    byte[] ba = new byte[this.getMinLength()];
    for (int i = 0; i < this.getMinLength(); i++)
    {
      ba[i] = (byte) ((v >> (8 * i)) & 0xFF);
    }
    return ba;
  }

  private byte deserialize(byte[] v)
  {
    byte val = 0;

    if (this.getMinLength() != v.length)
    {
      throw new IllegalArgumentException("Byte Array must be " + this.getMinLength() + " bytes");
    }
    for (int i = 0; i < this.getMinLength(); i++)
    {
      // The compound assignment narrows back to byte, so a stored 0xFF reads as -1 and matches the
      // (byte) 0xFF key in the map.
      val += (v[i] & 0xFF) << (8 * i);
    }
    return val;
  }

  public byte getValue() { return deserialize(this.value); }

  /**
   * Public and with the same effect as the private setCode; no check ties the byte to a listed
   * constant.
   */
  public void setValue(byte v)
  {
    byte[] ba = this.serialize(v);
    this.setBytes(ba);
  }

  static public ConcreteKeyEstablishmentSubErrorEnum getConcreteKeyEstablishmentSubErrorEnum(byte v)
  {
    return ConcreteKeyEstablishmentSubErrorEnum.get(v);
  }

  public byte getCode()
  {
    return deserialize(this.value);
  }

  private void setCode(byte v)
  {
    byte[] ba = this.serialize(v);
    this.setBytes(ba);
  }

  public String getLabel()
  {
    ConcreteKeyEstablishmentSubErrorEnum e = ConcreteKeyEstablishmentSubErrorEnum.get(this.getCode());
    String s;
    if (e == null)
    {
      // Unlike toString, this fallback does not include the code.
      s = "Unknown Value ";
    }
    else
    {
      s = e.getLabel();
    }
    return s;
    }

  public String toString()
  {
    ConcreteKeyEstablishmentSubErrorEnum e = ConcreteKeyEstablishmentSubErrorEnum.get(this.getCode());
    String s;
    if (e == null)
    {
      // For code 0x0E this yields "Unknown Value 14".
      s = "Unknown Value " + this.getCode();
    }
    else
    {
      // The code is appended as a signed decimal, so 0x0A gives "Key Confirmation Failure 10" and
      // 0xFF gives "MMB Invalid Value -1".
      s = e.getLabel() + " " + this.getCode();
    }
    return s;
  }

  public int getMinLength()
  {
    return 1;
  }

  public int getTypeLength(byte[] ba, int offset)
  {
    // Always one byte, whatever the buffer or offset.
    return this.getMinLength();
  }
}
