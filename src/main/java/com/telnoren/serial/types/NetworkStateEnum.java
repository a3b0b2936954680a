/*
 * Holds a one-byte network state and maps it to a named constant through the nested enum's static
 * map. The codes are not contiguous: 0x00 to 0x04, 0x10, 0x20, 0x21 and 0xFF. The constructors and
 * setValue serialize the byte into a one-element array for setBytes. getCode and getValue decode
 * it back. getLabel and toString use the decoded byte for the lookup, so codes between the listed
 * ones are kept but shown as "Unknown Value".
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class NetworkStateEnum extends AZigBeeType {
  public static enum ConcreteNetworkStateEnum {
    NETWORK_DOWN((byte)0x00,"Network Down"),
    NETWORK_UP((byte)0x01,"Network Up"),
    JOINING((byte)0x02,"Joining"),
    FORMING((byte)0x03,"Forming"),
    REJOINING((byte)0x04,"Rejoining"),
    WAITING_TO_REJOIN((byte)0x10,"Waiting to Rejoin"),
    JOIN_WAIT((byte)0x20,"Join Wait"),
    KEY_ESTABLISHMENT_IN_PROGRESS((byte)0x21,"Key Establishment in Progress"),
    UNKNOWN((byte)0xFF,"Unknown");
    private byte code;
    private String label;
    /**
     * Built in the static block after all nine constants exist; bytes such as 0x05 or 0x11 have no
     * entry, and get returns null for them.
     */
    private static Map<Byte,ConcreteNetworkStateEnum> mapping = new HashMap<Byte,ConcreteNetworkStateEnum>();
    static {
      for (ConcreteNetworkStateEnum e : values()) {
        mapping.put(e.getCode(),e);
      }
    }
    private ConcreteNetworkStateEnum(byte codeValue,String labelText) {
      label = labelText;
      code = codeValue;
    }
    public static ConcreteNetworkStateEnum get(byte v) {
      return mapping.get(v);
    }
    public byte getCode() { return code; }
    public String getLabel() { return label; }
  }

  public NetworkStateEnum() {
    super();
    // The default is 0xFF, the UNKNOWN constant, which is a named state rather than an unmatched
    // code.
    setCode(ConcreteNetworkStateEnum.UNKNOWN.getCode());
  }

  public NetworkStateEnum(byte code) {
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
      // Masking with 0xFF and casting back returns the same byte; 0x21 decodes to 33.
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

  public static ConcreteNetworkStateEnum getConcreteNetworkStateEnum(byte v) {
    return ConcreteNetworkStateEnum.get(v);
  }

  public byte getCode() {
    return deserialize(value);
  }

  private void setCode(byte v) {
    byte [] ba = serialize(v);
    setBytes(ba);
  }

  public String getLabel() {
    ConcreteNetworkStateEnum e = ConcreteNetworkStateEnum.get(getCode());
    String s = null;
    if (null == e) {
      s = "Unknown Value ";
    } else {
      // A byte with no constant gets only the text "Unknown Value " here, without the number that
      // toString adds.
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
    ConcreteNetworkStateEnum e = ConcreteNetworkStateEnum.get(getCode());
    String s = null;
    if (null == e) {
      s = "Unknown Value "+getCode();
    } else {
      // Codes print in decimal as signed bytes: 0x10 gives "Waiting to Rejoin 16", 0x21 gives "Key
      // Establishment in Progress 33", and 0xFF gives "Unknown -1".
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
    // Fixed at one byte; ba and offset are not read.
    return 1;
  }

}
