/*
 * Reads and writes one read-attribute response record whose length depends on its status byte.
 * parseValue() and updateValue() call hasValue() to decide whether the value bytes exist.
 * getTypeLength() makes the same test directly on raw bytes, so the record's length is known
 * before any object is filled.
 */
package com.telnoren.serial.types;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * One attribute of a read-attribute response: attribute id (2 bytes), ZCL status (1 byte), then the
 * value as an AnyType (type id plus data), present only when the status is SUCCESS.
 */
public class AttributeResponseRecord extends ASerialType
{
    private AttributeID _attributeId = new AttributeID();
    private ZCLStatusEnum _zclstatus = new ZCLStatusEnum();
    private AnyType _attribute = new AnyType();

    public AttributeResponseRecord()
    {
        updateValue();
    }

    private boolean hasValue()
    {
        return ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.getCode() == this._zclstatus.getCode();
    }

    @Override
    protected void parseValue()
    {
        this._attributeId.setBytes( Arrays.copyOfRange( this.value, 0, 2 ) );
        // The status must be set before hasValue() runs on the next line, or the choice would
        // follow the old status.
        this._zclstatus.setBytes( Arrays.copyOfRange( this.value, 2, 3 ) );
        // On a non-success status the attribute is reset from the single byte 0xFF instead of
        // keeping bytes from an earlier parse.
        this._attribute.setBytes( hasValue() ? Arrays.copyOfRange( this.value, 3, this.value.length )
                : new byte[] { (byte) 0xFF } );
    }

    @Override
    protected void updateValue()
    {
        ByteArrayOutputStream baOs = new ByteArrayOutputStream();
        baOs.writeBytes( this._attributeId.getBytes() );
        baOs.writeBytes( this._zclstatus.getBytes() );
        // Only a success status writes the value, so setting a failing status drops the attribute
        // bytes from the encoding while the object itself is kept.
        if ( hasValue() )
        {
            baOs.writeBytes( this._attribute.getBytes() );
        }
        this.value = baOs.toByteArray();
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

    public ZCLStatusEnum getZclstatus()
    {
        return this._zclstatus;
    }

    public void setZclstatus( ZCLStatusEnum val )
    {
        this._zclstatus = val;
        updateValue();
    }

    public AnyType getAttribute()
    {
        return this._attribute;
    }

    public void setAttribute( AnyType val )
    {
        this._attribute = val;
        updateValue();
    }

    @Override
    public String toString()
    {
        return "Attribute Id: " + _attributeId + "\r\nStatus: " + _zclstatus + "\r\nAttribute: " + _attribute
                + "\r\n";
    }

    @Override
    public int getMinLength()
    {
        return 3;
    }

    @Override
    public int getTypeLength( byte[] ba, final int offset )
    {
        // Reads the status at offset + 2 directly. A failing status gives a length of 3, while
        // success adds the length the attribute reports from offset + 3.
        if ( ZCLStatusEnum.ConcreteZCLStatusEnum.SUCCESS.getCode() != ba[offset + 2] )
        {
            return 3;
        }
        return 3 + this._attribute.getTypeLength( ba, offset + 3 );
    }
}
