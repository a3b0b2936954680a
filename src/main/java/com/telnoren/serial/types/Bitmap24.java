/*
 * Twenty-four-bit flag field held as three bytes; the byte-array constructor and setValue both
 * require exactly three. Position n maps to byte n / 8, bit n % 8, so valid positions run from 0
 * to 23 and bit 0 is the lowest bit of the first byte.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public class Bitmap24 extends AZigBeeType
{

    public Bitmap24()
    {
        final byte[] val = new byte[3];
        Arrays.fill( val, (byte) 0x00 );
        setBytes( val );
    }

    public Bitmap24( final byte[] v )
    {
        if ( 3 != v.length )
        {
            throw new IllegalArgumentException( "Bitmap Array Must Be 3 bytes" );
        }

        setBytes( v );
    }

    public byte[] getValue()
    {
        return this.value;
    }

    public void setValue( final byte[] v )
    {
        if ( 3 != v.length )
        {
            throw new IllegalArgumentException( "Bitmap Array Must Be 3 bytes" );
        }

        setBytes( v );
    }

    public boolean isBitSet( final int pos )
    {
        int idx = (int) Math.floor( pos / 8 );
        int bit = pos % 8;

        // Any position of 24 or more indexes past the array and throws.
        return ( ( this.value[idx] & ( 1 << bit ) ) == ( 1 << bit ) );
    }

    public void setBit( final int pos )
    {
        int idx = (int) Math.floor( pos / 8 );
        int bit = pos % 8;

        // Changes the stored array in place, without setBytes, so getValue and getBytes see the
        // new bit at once.
        this.value[idx] |= ( 1 << bit );
    }

    public void clearBit( final int pos )
    {
        int idx = (int) Math.floor( pos / 8 );
        int bit = pos % 8;

        this.value[idx] &= ( ~( 1 << bit ) );
    }

    @Override
    public byte getZigBeeTypeId()
    {
        return (byte) 0x1A;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        for ( int i = 0; i < ( 3 * 8 ); i++ )
        {
            // Prints bit 0 first, so {0x00, 0x00, 0x01} gives sixteen 0s, then a 1, then seven
            // more 0s.
            sb.append( isBitSet( i ) ? "1" : "0" );
        }

        return sb.toString();
    }

    @Override
    public int getMinLength()
    {
        return 3;
    }

    @Override
    public int getTypeLength( byte[] ba, final int offset )
    {
        return 3;
    }

}
