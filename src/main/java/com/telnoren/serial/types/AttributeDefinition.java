/*
 * Packs one endpoint attribute definition into a four-byte value and unpacks it again. parts()
 * fixes the order as id, then type, then bitmask, and both parseValue() and updateValue() walk
 * that same array, so the encoded layout follows it. Each setter swaps in a new part and
 * re-encodes at once, which keeps value in step with the parts.
 */
package com.telnoren.serial.types;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * A local attribute as configured on an endpoint: attribute id (2 bytes), ZCL data type id (1 byte)
 * and property bitmask (1 byte; bit 0 readable, bit 1 writable, bit 2 reportable).
 */
public class AttributeDefinition extends ASerialType
{
    private AttributeID _attributeId = new AttributeID();
    private UInt8 _attributeType = new UInt8();
    private Bitmap8 _attributePropertyBitmask = new Bitmap8();

    public AttributeDefinition()
    {
        // Field initializers have already run, so the encoded value starts as the concatenation of
        // three fresh parts.
        updateValue();
    }

    private ASerialType[] parts()
    {
        return new ASerialType[] { _attributeId, _attributeType, _attributePropertyBitmask };
    }

    @Override
    protected void parseValue()
    {
        int p = 0;
        for ( ASerialType part : parts() )
        {
            // Each part reports its own length from offset p; with parts of 2, 1 and 1 bytes, the
            // slices are bytes 0-1, byte 2 and byte 3.
            int len = part.getTypeLength( this.value, p );
            part.setBytes( Arrays.copyOfRange( this.value, p, p + len ) );
            p += len;
        }
    }

    @Override
    protected void updateValue()
    {
        ByteArrayOutputStream baOs = new ByteArrayOutputStream();
        for ( ASerialType part : parts() )
        {
            baOs.writeBytes( part.getBytes() );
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

    public UInt8 getAttributeType()
    {
        return this._attributeType;
    }

    public void setAttributeType( UInt8 val )
    {
        this._attributeType = val;
        updateValue();
    }

    public Bitmap8 getAttributePropertyBitmask()
    {
        return this._attributePropertyBitmask;
    }

    public void setAttributePropertyBitmask( Bitmap8 val )
    {
        this._attributePropertyBitmask = val;
        updateValue();
    }

    @Override
    public String toString()
    {
        return "Attribute Id: " + _attributeId + "\r\nAttribute Type: " + _attributeType
                + "\r\nProperties: " + _attributePropertyBitmask + "\r\n";
    }

    @Override
    public int getMinLength()
    {
        return 4;
    }

    @Override
    public int getTypeLength( byte[] ba, final int offset )
    {
        // Always 4, whatever the bytes at offset, because all three parts are a fixed size.
        return 4;
    }
}
