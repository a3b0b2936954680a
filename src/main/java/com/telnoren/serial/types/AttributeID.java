/*
 * Unsigned 16-bit attribute identifier stored as two little-endian bytes and checked against a
 * range in which 0xFFFF is kept as the invalid marker. The value constructor and setValue check
 * the number before serializing it. getValue and toString decode value again on each call.
 */
package com.telnoren.serial.types;

public class AttributeID extends AZigBeeType
{

    public final static int MIN_VALUE = 0x0000;
    public final static int MAX_VALUE = 0xFFFE;
    /**
     * The no-argument constructor uses this value, and it is the only value above MAX_VALUE that
     * checkValue lets through.
     */
    public final static int INVALID_VALUE = 0xFFFF;

    public AttributeID()
    {
        setBytes( serialize( INVALID_VALUE ) );
    }

    public AttributeID( final int v )
    {
        checkValue( v );
        final byte[] val = serialize( v );
        setBytes( val );
    }

    private byte[] serialize( int v )
    {
        byte[] ba = new byte[2];

        for ( int i = 0; i < 2; i++ )
        {
            ba[i] = (byte) ( ( v >> ( 8 * i ) ) & 0xFF );
        }

        return ba;
    }

    private int deserialize( final byte[] v )
    {
        int val = 0;
        // An int holds the whole unsigned range, so {0xFE, 0xFF} decodes to 0xFFFE instead of a
        // negative number.
        int tempVal;

        if ( 2 != v.length )
        {
            throw new IllegalArgumentException( "Byte Array must be 2 bytes" );
        }

        for ( int i = 0; i < 2; i++ )
        {
            tempVal = ( v[i] & 0xFF ) << ( 8 * i );

            val += tempVal;
        }

        return val;
    }

    public int getValue()
    {
        return deserialize( this.value );
    }

    public void setValue( final int v )
    {
        checkValue( v );

        final byte[] ba = serialize( v );

        setBytes( ba );
    }

    private void checkValue( final int v )
    {
        if ( ( v < MIN_VALUE ) && ( v != INVALID_VALUE ) )
        {
            throw new IllegalArgumentException( "Value " + v + " is less than the Minimum Value" );
        }

        if ( ( v > MAX_VALUE ) && ( v != INVALID_VALUE ) )
        {
            throw new IllegalArgumentException( "Value " + v + " is greater than the Maximum Value" );
        }
    }

    @Override
    public byte getZigBeeTypeId()
    {
        return (byte) 0xE9;
    }

    @Override
    public String toString()
    {
        String str = Long.toHexString( deserialize( this.value ) );

        // Left-pads to four hex digits, so 0x1A prints as 001a.
        while ( str.length() < 4 )
        {
            str = "0" + str;
        }

        return str;
    }

    @Override
    public int getMinLength()
    {
        return 2;
    }

    @Override
    public int getTypeLength( byte[] ba, final int offset )
    {
        return 2;
    }

}
