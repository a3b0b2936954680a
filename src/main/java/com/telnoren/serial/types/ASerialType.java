/*
 * Base for every serialized value: each subclass keeps its encoding in the shared value array and
 * keeps any parsed view in step through two hooks. setBytes copies the incoming bytes and then
 * calls parseValue, so composite subclasses can split them. getBytes calls updateValue first, so
 * those subclasses can rebuild the array from their parts. getMinLength bounds what the
 * constructors and setBytes accept, and getTypeLength lets a parser measure one value inside a
 * larger buffer.
 */
package com.telnoren.serial.types;

import java.util.Arrays;

public abstract class ASerialType
{

    protected byte[] value;

    public ASerialType()
    {
        // getMinLength runs on the subclass before its own fields are set, so it has to return a
        // constant; Math.max stops a negative result from making the array creation throw.
        int len = Math.max( 0, getMinLength() );
        this.value = new byte[len];
    }

    public ASerialType( byte[] ba )
    {
        if ( getMinLength() > ba.length )
        {
            throw new IllegalArgumentException( "Initialization Byte Array Must Be At Least " + getMinLength() + " bytes" );
        }
        this.value = ba.clone();
    }

    public ASerialType( byte[] ba, final int offset )
    {
        if ( getMinLength() > ba.length - offset )
        {
            throw new IllegalArgumentException( "Initialization Byte Array Must Be At Least " + getMinLength() + " bytes" );
        }
        // Copies everything from offset to the end of ba, not just getMinLength bytes.
        this.value = Arrays.copyOfRange( ba, offset, ba.length );
    }

    protected void parseValue()
    {
    }

    protected void updateValue()
    {
    }

    public final byte[] getBytes()
    {
        updateValue();
        // Returns the internal array itself, so writes to the result change this object.
        return this.value;
    }

    public void setBytes( byte[] b )
    {
        if ( null == b )
        {
            throw new NullPointerException( "No byte array provided" );
        }

        if ( getMinLength() > b.length )
        {
            throw new IllegalArgumentException( "Byte Array Must Be At Least " + getMinLength() + " bytes" );
        }

        this.value = b.clone();
        parseValue();
    }

    @Override
    public boolean equals( Object obj )
    {
        updateValue();
        if ( obj instanceof ASerialType )
        {
            ASerialType e = (ASerialType) obj;
            if ( e.value.length == this.value.length )
            {
                for ( int i = 0; i < this.value.length; i++ )
                {
                    if ( e.value[i] != this.value[i] )
                    {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        long value = 0;

        for ( int i = 0; i < this.value.length; i++ )
        {
            // Bytes are packed little-endian, so {0x01, 0x02} sums to 0x01 + 0x0200 = 0x0201.
            long tempVal = ( this.value[i] & 0xFF ) << ( 8 * i );

            value += tempVal;
        }

        return (int) ( ( value ) & 0xFFFFFFFF ^ ( value >> 32 ) & 0xFFFFFFFF );
    }

    @Override
    abstract public String toString();

    abstract public int getMinLength();

    public int getLength()
    {
        return this.value.length;
    }

    /**
     * Number of bytes a value of this type takes in ba from offset onward, which lets callers step
     * through consecutive values.
     */
    abstract public int getTypeLength( byte[] ba, final int offset );
}
