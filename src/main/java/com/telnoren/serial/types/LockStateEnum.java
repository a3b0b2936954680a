/*
 * Stores a one-byte lock state and resolves it to Unlocked, Locked or the MMB_INVALID_VALUE marker
 * through the nested enum's map. serialize and deserialize convert between the Java byte and the
 * one-element array passed to setBytes and read back from value. Labels come from a map lookup of
 * the decoded byte, so any other byte still round-trips but is shown as "Unknown Value".
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class LockStateEnum extends AZigBeeType {
  public static enum ConcreteLockStateEnum {
    UNLOCKED((byte)0x00,"Unlocked"),
    LOCKED((byte)0x01,"Locked"),
    MMB_INVALID_VALUE((byte)0xFF,"MMB Invalid Value");
    private byte code;
    private String label;
    /**
     * Populated in the static block after the three constants are constructed; get returns null
     * for codes 0x02 through 0xFE.
     */
    private static Map<Byte,ConcreteLockStateEnum> mapping = new HashMap<Byte,ConcreteLockStateEnum>();
    static {
      for (ConcreteLockStateEnum e : values()) {
        mapping.put(e.getCode(),e);
      }
    }
    private ConcreteLockStateEnum(byte codeValue,String labelText) {
      label = labelText;
      code = codeValue;
    }
    public static ConcreteLockStateEnum get(byte v) {
      return mapping.get(v);
    }
    public byte getCode() { return code; }
    public String getLabel() { return label; }
  }

  public LockStateEnum() {
    super();
    // The no-argument constructor starts in the 0xFF invalid state, not in Unlocked.
    setCode(ConcreteLockStateEnum.MMB_INVALID_VALUE.getCode());
  }

  public LockStateEnum(byte code) {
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
    // The stored array must hold exactly one byte, or this throws IllegalArgumentException.
    if (1 != v.length) {
      throw new IllegalArgumentException("Byte Array must be "+1+" bytes");
    }
    for (int i=0; i<1; i++) {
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

  public static ConcreteLockStateEnum getConcreteLockStateEnum(byte v) {
    return ConcreteLockStateEnum.get(v);
  }

  public byte getCode() {
    return deserialize(value);
  }

  private void setCode(byte v) {
    byte [] ba = serialize(v);
    setBytes(ba);
  }

  public String getLabel() {
    ConcreteLockStateEnum e = ConcreteLockStateEnum.get(getCode());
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
    // Every ZigBee enum type in this package returns this same id.
    return (byte)0x30;
  }

  @Override
  public String toString() {
    ConcreteLockStateEnum e = ConcreteLockStateEnum.get(getCode());
    String s = null;
    if (null == e) {
      s = "Unknown Value "+getCode();
    } else {
      // Examples: 0x00 gives "Unlocked 0", 0x01 gives "Locked 1", and 0xFF gives "MMB Invalid
      // Value -1".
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
    return 1;
  }

}
