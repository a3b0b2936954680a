/*
 * Holds a one-byte over-the-air bootload sub-error code and resolves it to a named constant and
 * label through the nested enum's lookup map. It extends ASerialType and so has no ZigBee type id.
 * Values enter through the constructors or setValue, which serialize the byte into a one-element
 * array for setBytes. getCode and getValue decode that array with deserialize, which needs exactly
 * one byte. Codes from 0x06 through 0xFE are stored as given, but they resolve to no constant.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class OTABootloadSubErrorEnum extends ASerialType {
  public static enum ConcreteOTABootloadSubErrorEnum {
    DOWNLOAD_TIMEOUT((byte)0x00,"Download Timeout"),
    INVALID_OTA_IMAGE((byte)0x01,"Invalid OTA Image"),
    SERVER_ABORTED((byte)0x02,"Server Aborted"),
    CLIENT_ABORTED((byte)0x03,"Client Aborted"),
    MAX_ERRORS_EXCEEDED((byte)0x04,"Max Errors Exceeded"),
    STORAGE_FAILURE((byte)0x05,"Storage Failure"),
    MMB_INVALID_VALUE((byte)0xFF,"MMB Invalid Value");
    private byte code;
    private String label;
    /**
     * Filled in the static block below, after every constant has been built; each code is unique,
     * so each constant keeps its own entry.
     */
    private static Map<Byte,ConcreteOTABootloadSubErrorEnum> mapping = new HashMap<Byte,ConcreteOTABootloadSubErrorEnum>();
    static {
      for (ConcreteOTABootloadSubErrorEnum e : values()) {
        mapping.put(e.getCode(),e);
      }
    }
    private ConcreteOTABootloadSubErrorEnum(byte codeValue,String labelText) {
      label = labelText;
      code = codeValue;
    }
    public static ConcreteOTABootloadSubErrorEnum get(byte v) {
      // Returns null for codes with no constant, for example 0x06.
      return mapping.get(v);
    }
    public byte getCode() { return code; }
    public String getLabel() { return label; }
  }

  public OTABootloadSubErrorEnum() {
    super();
    // The default is 0xFF, the MMB_INVALID_VALUE code.
    setCode(ConcreteOTABootloadSubErrorEnum.MMB_INVALID_VALUE.getCode());
  }

  public OTABootloadSubErrorEnum(byte code) {
    super();
    setCode(code);
  }

  private byte [] serialize(byte v) {
    byte[] ba = new byte[1];
    for (int i=0; i<1; i++) {
      ba[i] = (byte)((v>>(8*i))&0xFF);
    }
    return ba;
  }

  private byte deserialize(byte [] v) {
    byte val = (byte)0x00;
    if (1 != v.length) {
      throw new IllegalArgumentException("Byte Array must be "+1+" bytes");
    }
    for (int i=0; i<1; i++) {
      // For one byte the shift is zero, so the decoded result equals the stored byte; 0x05 decodes
      // to 5.
      val = (byte)(((((short)0x00)+(v[i]&0xFF))<<(8*i)));
    }
    return val;
  }

  public byte getValue() {
    return deserialize(value);
  }

  public void setValue(byte v) {
    byte [] ba = serialize(v);
    setBytes(ba);
  }

  public static ConcreteOTABootloadSubErrorEnum getConcreteOTABootloadSubErrorEnum(byte v) {
    return ConcreteOTABootloadSubErrorEnum.get(v);
  }

  public byte getCode() {
    return deserialize(value);
  }

  private void setCode(byte v) {
    byte [] ba = serialize(v);
    setBytes(ba);
  }

  public String getLabel() {
    ConcreteOTABootloadSubErrorEnum e = ConcreteOTABootloadSubErrorEnum.get(getCode());
    String s = null;
    if (null == e) {
      // Only the text is returned here; toString is the method that adds the numeric code.
      s = "Unknown Value ";
    } else {
      s = e.getLabel();
    }
    return s;
  }

  @Override
  public String toString() {
    ConcreteOTABootloadSubErrorEnum e = ConcreteOTABootloadSubErrorEnum.get(getCode());
    String s = null;
    if (null == e) {
      s = "Unknown Value "+getCode();
    } else {
      // For example, 0x05 gives "Storage Failure 5", and 0xFF gives "MMB Invalid Value -1" because
      // the byte is signed.
      s = e.getLabel()+" "+getCode();
    }
    return s;
  }

  @Override
  public int getMinLength() {
    return 1;
  }

  @Override
  public int getTypeLength(byte[] ba, int offset) {
    // Always one byte, independent of ba and offset.
    return 1;
  }

}
