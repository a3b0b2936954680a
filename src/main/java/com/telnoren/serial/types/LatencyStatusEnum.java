/*
 * Holds a one-byte latency status code and maps it to a named constant and a readable label
 * through the nested enum's lookup table. The constructors and setValue encode the byte with
 * serialize and hand it to setBytes. getCode and getValue both decode the stored array with
 * deserialize, so they return the same byte. getLabel and toString look that byte up and fall back
 * to "Unknown Value" text when no constant has that code.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class LatencyStatusEnum extends AZigBeeType {
  public static enum ConcreteLatencyStatusEnum {
    SUCCESS((byte)0x00,"Success"),
    TIMED_OUT((byte)0x01,"Timed Out"),
    NO_APS_LINK_KEY_WITH_DESTINATION((byte)0x02,"No APS Link Key with Destination"),
    MMB_INVALID_VALUE((byte)0xFF,"MMB Invalid Value");
    private byte code;
    private String label;
    /**
     * Filled by the static block below, because enum constants are built before this field; a byte
     * that no constant uses has no entry, so get returns null for it.
     */
    private static Map<Byte,ConcreteLatencyStatusEnum> mapping = new HashMap<Byte,ConcreteLatencyStatusEnum>();
    static {
      for (ConcreteLatencyStatusEnum e : values()) {
        mapping.put(e.getCode(),e);
      }
    }
    private ConcreteLatencyStatusEnum(byte codeValue,String labelText) {
      label = labelText;
      code = codeValue;
    }
    public static ConcreteLatencyStatusEnum get(byte v) {
      return mapping.get(v);
    }
    public byte getCode() { return code; }
    public String getLabel() { return label; }
  }

  public LatencyStatusEnum() {
    super();
    // With no argument the object holds 0xFF, the MMB_INVALID_VALUE code.
    setCode(ConcreteLatencyStatusEnum.MMB_INVALID_VALUE.getCode());
  }

  public LatencyStatusEnum(byte code) {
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
      // Masking with 0xFF and casting back to byte leaves the stored byte unchanged: 0xFF becomes
      // 255, then -1 again.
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

  public static ConcreteLatencyStatusEnum getConcreteLatencyStatusEnum(byte v) {
    return ConcreteLatencyStatusEnum.get(v);
  }

  public byte getCode() {
    return deserialize(value);
  }

  private void setCode(byte v) {
    byte [] ba = serialize(v);
    setBytes(ba);
  }

  public String getLabel() {
    ConcreteLatencyStatusEnum e = ConcreteLatencyStatusEnum.get(getCode());
    String s = null;
    if (null == e) {
      s = "Unknown Value ";
    } else {
      s = e.getLabel();
    }
    return s;
  }

  @Override
  public byte getZigBeeTypeId() {
    return (byte)0x30;
  }

  @Override
  public String toString() {
    ConcreteLatencyStatusEnum e = ConcreteLatencyStatusEnum.get(getCode());
    String s = null;
    if (null == e) {
      s = "Unknown Value "+getCode();
    } else {
      // The code prints as a signed byte, so 0xFF gives "MMB Invalid Value -1" and 0x01 gives
      // "Timed Out 1".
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
    // Always one byte, whatever ba and offset hold.
    return 1;
  }

}
