/*
 * Pairs an attribute identifier with a type-tagged value and keeps the combined byte array in step
 * with the two parts. parseValue splits value by asking each part how long it is. updateValue
 * joins the parts and stores the result through setBytes, which runs parseValue again, so the
 * parts are reloaded from the joined bytes. Each setter replaces a part and rebuilds at once, and
 * getBytes also rebuilds first.
 */
package com.telnoren.serial.types;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AttributeWriteRecord extends ASerialType
{

    private AttributeID _attributeId;
    private AnyType _attribute;

    public AttributeWriteRecord()
    {
        this._attributeId = new AttributeID();
        this._attribute = new AnyType();
        // Builds value from the two defaults, 0xFFFF for the id and the null marker byte, giving
        // FF FF FF.
        updateValue();
    }

    public AttributeWriteRecord( byte[] v )
    {
        this._attributeId = new AttributeID();
        this._attribute = new AnyType();
        setBytes( v );
        parseValue();
    }

    @Override
    protected void parseValue()
    {
        int p = 0;
        int len = 0;
        byte[] ba;

        // Offsets advance by each part's measured length, so the id takes bytes 0 and 1 and the
        // tagged value starts at 2; for 05 00 E9 10 00 the tagged part is E9 10 00.
        len = this._attributeId.getTypeLength( this.value, p );
        ba = Arrays.copyOfRange( this.value, p, p + len );
        p += len;
        this._attributeId.setBytes( ba );

        len = this._attribute.getTypeLength( this.value, p );
        ba = Arrays.copyOfRange( this.value, p, p + len );
        p += len;
        this._attribute.setBytes( ba );
    }

    @Override
    protected void updateValue()
    {
        ByteArrayOutputStream baOs = new ByteArrayOutputStream();

        try
        {
            byte[] ba = this._attributeId.getBytes();
            baOs.write( ba );

            ba = this._attribute.getBytes();
            baOs.write( ba );

            setBytes( baOs.toByteArray() );
        }
        catch ( IOException e )
        {
            setBytes( new byte[getMinLength()] );
        }
        catch ( NullPointerException e )
        {
            setBytes( new byte[getMinLength()] );
        }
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

        StringBuilder sb = new StringBuilder();

        sb.append( "Attribute Id: " );
        sb.append( this._attributeId.toString() );
        sb.append( "\r\n" );

        sb.append( "Attribute: " );
        sb.append( this._attribute.toString() );
        sb.append( "\r\n" );

        return sb.toString();
    }

    @Override
    public int getMinLength()
    {
        // Two bytes for the id plus at least the one type byte of the tagged value.
        return 3;
    }

    @Override
    public int getTypeLength( byte[] ba, final int offset )
    {

        int totalLength = 0;
        // The parts are used only to measure the buffer, so the type byte at offset + 2 decides
        // the rest: 05 00 E9 10 00 measures 2 + 3 = 5.
        totalLength += this._attributeId.getTypeLength( ba, offset + totalLength );
        totalLength += this._attribute.getTypeLength( ba, offset + totalLength );

        return totalLength;
    }

}
