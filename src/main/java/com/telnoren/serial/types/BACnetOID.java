/*
 * Unsigned 32-bit object identifier kept as four little-endian bytes, held in a long so the full
 * range stays positive. Values are checked against MIN_VALUE to MAX_VALUE. 0xFFFFFFFF is also
 * allowed as the invalid marker, and the no-argument constructor starts with it.
 */
package com.telnoren.serial.types;

public class BACnetOID extends AZigBeeType
{

    public final static long MIN_VALUE = 0x00000000L;
    public final static long MAX_VALUE = 0xFFFFFFFEL;
    public final static long INVALID_VALUE = 0xFFFFFFFFL;

    public BACnetOID()
    {
        setBytes( serialize( INVALID_VALUE ) );
    }

    public BACnetOID( final long v )
    {
        checkValue( v );
        final byte[] val = serialize( v );
        setBytes( val );
    }

    private byte[] serialize( long v )
    {
        byte[] ba = new byte[4];

        for ( int i = 0; i < 4; i++ )
        {
            ba[i] = (byte) ( ( v >> ( 8 * i ) ) & 0xFF );
        }

        return ba;
    }

    private long deserialize( final byte[] v )
    {
        long val = 0;
        long tempVal;

        if ( 4 != v.length )
        {
            throw new IllegalArgumentException( "Byte Array must be 4 bytes" );
        }

        for ( int i = 0; i < 4; i++ )
        {
            // Widening to long before the shift keeps the top byte unsigned: byte 0xFF at i = 3
            // gives 0xFF000000 as a positive long, where an int shift would give a negative
            // number.
            tempVal = (long) ( v[i] & 0xFF ) << ( 8 * i );

            val += tempVal;
        }

        return val;
    }

    public long getValue()
    {
        return deserialize( this.value );
    }

    public void setValue( final long v )
    {
        checkValue( v );

        final byte[] ba = serialize( v );

        setBytes( ba );
    }

    private void checkValue( final long v )
    {
        if ( ( v < MIN_VALUE ) && ( v != INVALID_VALUE ) )
        {
            throw new IllegalArgumentException( "Value " + v + " is less than the Minimum Value" );
        }

        // Anything wider than 32 bits is refused, so serialize never drops bits; INVALID_VALUE is
        // the only value above MAX_VALUE that passes.
        if ( ( v > MAX_VALUE ) && ( v != INVALID_VALUE ) )
        {
            throw new IllegalArgumentException( "Value " + v + " is greater than the Maximum Value" );
        }
    }

    @Override
    public byte getZigBeeTypeId()
    {
        return (byte) 0xEA;
    }

    @Override
    public String toString()
    {
        String str = Long.toHexString( deserialize( this.value ) );

        // Pads to eight hex digits, so 1 prints as 00000001.
        while ( str.length() < 8 )
        {
            str = "0" + str;
        }

        return str;
    }

    @Override
    public int getMinLength()
    {
        return 4;
    }

    @Override
    public int getTypeLength( byte[] ba, final int offset )
    {
        return 4;
    }

}
