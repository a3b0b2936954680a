/*
 * Holds a one-byte local bootload sub-error code and turns it into a named constant and label
 * through the nested enum's static map. It extends ASerialType and, unlike the ZigBee enum types,
 * has no getZigBeeTypeId. Writes go through serialize and then setBytes. Reads go through
 * deserialize on the inherited value array, which must be exactly one byte long or an
 * IllegalArgumentException is thrown. Codes 0x05 through 0xFE are accepted and stored, but they
 * have no constant.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class LocalBootloadSubErrorEnum extends ASerialType {
  public static enum ConcreteLocalBootloadSubErrorEnum {
    INVALID_MANUFACTURER_ID((byte)0x00,"Invalid Manufacturer Id"),
    INVALID_TARGET_EUI64((byte)0x01,"Invalid Target EUI64"),
    OUT_OF_ORDER_TRANSMISSION((byte)0x02,"Out of Order Transmission"),
    INVALID_LOCAL_IMAGE((byte)0x03,"Invalid Local Image"),
    NO_APPLICATION_BOOTLOADER((byte)0x04,"No Application Bootloader"),
    MMB_INVALID_VALUE((byte)0xFF,"MMB Invalid Value");
    private byte code;
    private String label;
    /**
     * Built in the static block once all constants exist, keyed by each constant's code; each code
     * appears only once, so no entry is overwritten.
     */
    private static Map<Byte,ConcreteLocalBootloadSubErrorEnum> mapping = new HashMap<Byte,ConcreteLocalBootloadSubErrorEnum>();
    static {
      for (ConcreteLocalBootloadSubErrorEnum e : values()) {
        mapping.put(e.getCode(),e);
      }
    }
    private ConcreteLocalBootloadSubErrorEnum(byte codeValue,String labelText) {
      label = labelText;
      code = codeValue;
    }
    public static ConcreteLocalBootloadSubErrorEnum get(byte v) {
      // Returns null for any byte not listed above, for example 0x05.
      return mapping.get(v);
    }
    public byte getCode() { return code; }
    public String getLabel() { return label; }
  }

  public LocalBootloadSubErrorEnum() {
    super();
    // The default is 0xFF, the MMB_INVALID_VALUE code.
    setCode(ConcreteLocalBootloadSubErrorEnum.MMB_INVALID_VALUE.getCode());
  }

  public LocalBootloadSubErrorEnum(byte code) {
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
      // For a single byte the shift is zero, so the result is the stored byte itself; 0x03 decodes
      // to 3.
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

  public static ConcreteLocalBootloadSubErrorEnum getConcreteLocalBootloadSubErrorEnum(byte v) {
    return ConcreteLocalBootloadSubErrorEnum.get(v);
  }

  public byte getCode() {
    return deserialize(value);
  }

  private void setCode(byte v) {
    byte [] ba = serialize(v);
    setBytes(ba);
  }

  public String getLabel() {
    ConcreteLocalBootloadSubErrorEnum e = ConcreteLocalBootloadSubErrorEnum.get(getCode());
    String s = null;
    if (null == e) {
      // Only the label text is returned here; toString is the method that appends the numeric
      // code.
      s = "Unknown Value ";
    } else {
      s = e.getLabel();
    }
    return s;
  }

  @Override
  public String toString() {
    ConcreteLocalBootloadSubErrorEnum e = ConcreteLocalBootloadSubErrorEnum.get(getCode());
    String s = null;
    if (null == e) {
      s = "Unknown Value "+getCode();
    } else {
      // For example, 0x03 gives "Invalid Local Image 3", and 0xFF gives "MMB Invalid Value -1"
      // because the byte is signed.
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
    // The size is fixed at one byte, so ba and offset are ignored.
    return 1;
  }

}
