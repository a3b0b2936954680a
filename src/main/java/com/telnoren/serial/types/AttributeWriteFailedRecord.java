/*
 * Encodes one refused attribute write as a fixed three bytes: status first and attribute id after,
 * the reverse of the order in AttributeResponseRecord. updateValue() copies the status's first
 * byte and the id's first two bytes into value, and parseValue() slices the same positions back
 * out.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

/**
 * One attribute that a write refused: ZCL status (1 byte) then attribute id (2 bytes).
 */
public class AttributeWriteFailedRecord extends ASerialType
{
    private UInt8 _zclStatus = new UInt8();
    private AttributeID _attributeId = new AttributeID();

    public AttributeWriteFailedRecord()
    {
        updateValue();
    }

    public AttributeWriteFailedRecord( byte[] v )
    {
        setBytes( v );
    }

    @Override
    protected void parseValue()
    {
        this._zclStatus.setBytes( Arrays.copyOfRange( this.value, 0, 1 ) );
        this._attributeId.setBytes( Arrays.copyOfRange( this.value, 1, 3 ) );
    }

    @Override
    protected void updateValue()
    {
        byte[] id = this._attributeId.getBytes();
        // Only these three bytes are kept; any extra bytes a part encodes to are dropped.
        this.value = new byte[] { this._zclStatus.getBytes()[0], id[0], id[1] };
    }

    public UInt8 getZCLStatus()
    {
        return this._zclStatus;
    }

    public void setZCLStatus( UInt8 val )
    {
        this._zclStatus = val;
        updateValue();
    }

    public AttributeID getAttributeId()
    {
        return this._attributeId;
    }

    public void setAttributeId( AttributeID val )
    {
        this._attributeId = val;
        updateValue();
    }

    @Override
    public String toString()
    {
        return "ZCL Status: " + _zclStatus + "\r\nAttribute Id: " + _attributeId + "\r\n";
    }

    @Override
    public int getMinLength()
    {
        return 3;
    }

    @Override
    public int getTypeLength( byte[] ba, final int offset )
    {
        // Fixed at 3 regardless of content, matching getMinLength().
        return 3;
    }
}
