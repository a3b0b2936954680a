package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

/**
 * Single-byte status code as a ZigBee enum. Any byte may be stored; codes not in
 * ConcreteStatusEnum still round-trip and only show as unknown.
 */
public class StatusEnum extends AZigBeeType {
    /* DO NOT REMOVE THIS ENUM COMMENT 
    <enum label="C_MMB_STATUS" name="C_MMB_STATUS" type="ENUM" length="8" note="">
    <selector field="ENUM_TYPE" value="C_MMB_STATUS"></selector>
    <field key="SUCCESS" value="0" note=""></field>
    <field key="INVALID_CALL" value="1" note=""></field>
    <field key="INVALID_DATA" value="2" note=""></field>
    <field key="UNSUPPORTED" value="3" note=""></field>
    <field key="STORAGE_FULL" value="4" note=""></field>
    <field key="NO_ENTRY_FOUND" value="5" note=""></field>
    <field key="INVALID_DATA_TYPE" value="6" note=""></field>
    <field key="INCORRECT_LENGTH" value="7" note=""></field>
    <field key="ENDPOINT_NOT_FOUND" value="8" note=""></field>
    <field key="CLUSTER_NOT_FOUND" value="9" note=""></field>
    <field key="INVALID_DESTINATION_ADDRESS" value="10" note=""></field>
    <field key="NO_APS_KEY" value="11" note=""></field>
    <field key="OUT_OF_MEMORY" value="12" note=""></field>
    <field key="SEND_FAILURE" value="13" note=""></field>
    <field key="APS_ACK_TIMEOUT" value="14" note=""></field>
    <field key="ENDPOINT_CONFIGURATION_LOCKED" value="15" note=""></field>
    <field key="DUPLICATE_DATA" value="16" note=""></field>
    <field key="UNKNOWN_FAILURE" value="0xFF" note=""></field>
    </enum>
    */
    public enum ConcreteStatusEnum
    {
        /*DO NOT MODIFY THIS CODE*/
        /**
         * Literal objects for the enumeration of one or more concrete fields. The
         * string descriptor is used as display text and must be unique.
         *
         */
        SUCCESS((byte)0, "Success"),
        INVALID_CALL((byte)1, "Invalid Call"),
        INVALID_DATA((byte)2, "Invalid Data"),
        UNSUPPORTED((byte)3, "Unsupported"),
        STORAGE_FULL((byte)4, "Storage Full"),
        NO_ENTRY_FOUND((byte)5, "No Entry Found"),
        INVALID_DATA_TYPE((byte)6, "Invalid Data Type"),
        INCORRECT_LENGTH((byte)7, "Incorrect Length"),
        ENDPOINT_NOT_FOUND((byte)8, "Endpoint Not Found"),
        CLUSTER_NOT_FOUND((byte)9, "Cluster Not Found"),
        INVALID_DESTINATION_ADDRESS((byte)10, "Invalid Destination Address"),
        NO_APS_KEY((byte)11, "No APS Key"),
        OUT_OF_MEMORY((byte)12, "Out of Memory"),
        SEND_FAILURE((byte)13, "Send Failure"),
        APS_ACK_TIMEOUT((byte)14, "APS Ack Timeout"),
        ENDPOINT_CONFIGURATION_LOCKED((byte)15, "Endpoint Configuration Locked"),
        DUPLICATE_DATA((byte)16, "Duplicate Data"),
        UNKNOWN_FAILURE((byte)0xFF, "Unknown Failure");
        /*END DO NOT MODIFY*/
        private byte code;
		private String label;
		/**
		 * Keyed by code, so codes must stay unique: a repeated code would let the later constant
		 * replace the earlier one in lookups. It is filled in the static block after all constants
		 * exist, so the constructor must not use it.
		 */
		private static Map<Byte,ConcreteStatusEnum> mapping = new HashMap<>();
		ConcreteStatusEnum(byte code, String label)
		{
			this.label = label;
			this.code = code;
		}
		static {
			for(ConcreteStatusEnum e : values())
				mapping.put(e.getCode(), e);
		}
        /**
         * Returns null for codes 17 through 254 (as unsigned bytes), since no constant covers
         * them.
         */
        public static ConcreteStatusEnum get(byte v)
        {
            return mapping.get(v);
        }
        public byte getCode()
        {
            return code;
        }
        public String getLabel()
        {
            return label;
        }
    }





    /**
     * Defaults to UNKNOWN_FAILURE: 0xFF is stored as one byte and read back as -1.
     */
    public StatusEnum()
    {
       setCode(ConcreteStatusEnum.UNKNOWN_FAILURE.getCode());
    }
    public StatusEnum(byte code)
    {
        setCode(code);
    }
    private byte[] serialize(byte v)
    {
        byte[] ba = new byte[1];
        for(int i=0; i<1; i++)
        {
            ba[i] = (byte)((v >> (8 * i)) & 0xFF);
        }
        return ba;
    }
    /**
     * Exactly one byte is accepted. The += narrows the int to byte, so 0xFF comes back as -1, the
     * key UNKNOWN_FAILURE was stored under.
     */
    private byte deserialize(byte[] v)
    {
        byte val = 0;
        if(1 != v.length)
        {
            throw new IllegalArgumentException("Byte Array must be 1 bytes");
        }
        for(int i=0; i<1; i++)
        {
            val += (v[i] & 0xFF) << (8 * i);
        }
        return val;
    }
    public byte getValue() {
        return deserialize(this.value);
    }
    public void setValue(byte v) {
        byte[] ba = serialize(v);
        this.setBytes(ba);
    }
    public static ConcreteStatusEnum getConcreteStatusEnum(byte v)
    {
        return ConcreteStatusEnum.get(v);
    }
    public byte getCode()
    {
        return deserialize(this.value);
    }
    private void setCode(byte v)
    {
        byte[] ba = serialize(v);
        this.setBytes(ba);
    }
    /**
     * Unmapped codes give "Unknown Value " with a trailing space and no number.
     */
    public String getLabel()
    {
        ConcreteStatusEnum e = ConcreteStatusEnum.get(getCode());
        String s;
        if(e==null)
            s="Unknown Value ";
        else
            s = e.getLabel();
        return s;

    }
    @Override
    public byte getZigBeeTypeId() {
        return 0x30;
    }
    @Override
    public String toString() {
        // Produces e.g. "Success 0", "Unknown Failure -1" or "Unknown Value 20".
        ConcreteStatusEnum e = ConcreteStatusEnum.get(getCode());
        String s;
        if(e==null)
            s="Unknown Value "+getCode();
        else
            s = e.getLabel()+" "+getCode();
        return s;

    }
    @Override
    public int getMinLength() 
    {
        return 1;
    }
    @Override
    public int getTypeLength(byte ba[], int offset)
    {
        return 1;
    }

}
