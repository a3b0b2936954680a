/*
 * Two-byte enumerated field whose known codes and labels live in the nested enum. The code is held
 * in value as two little-endian bytes, and serialize and deserialize convert between a short and
 * that layout. getCode, getValue and both label methods decode value afresh on each call. The
 * no-argument constructor starts at code 0xFFFF, which the nested enum labels as the invalid
 * value.
 */
package com.telnoren.serial.types;

import java.util.HashMap;
import java.util.Map;

public class ApplicationInformationEnum extends AZigBeeType
{

    public static enum ConcreteApplicationInformationEnum
    {
        RAPIDHA( (short) 0x02, "RapidHA" ),
        MMB_INVALID_VALUE( (short) 0xFFFF, "MMB Invalid Value" );
        private short code;
        private String label;
        /**
         * Filled from values() in the static block so get can map a code to its constant; a code
         * without an entry maps to null.
         */
        private static Map<Short, ConcreteApplicationInformationEnum> mapping = new HashMap<Short, ConcreteApplicationInformationEnum>();

        static
        {
            for ( ConcreteApplicationInformationEnum e : values() )
            {
                mapping.put( e.getCode(), e );
            }
        }
        ;

        private ConcreteApplicationInformationEnum( short codeValue, String labelText )
        {
            this.label = labelText;
            this.code = codeValue;
        }

        public static ConcreteApplicationInformationEnum get( short v )
        {
            return mapping.get( v );
        }

        public short getCode()
        {
            return this.code;
        }

        public String getLabel()
        {
            return this.label;
        }
    }

    public ApplicationInformationEnum()
    {
        setCode( ConcreteApplicationInformationEnum.MMB_INVALID_VALUE.getCode() );
    }

    public ApplicationInformationEnum( final short code )
    {
        setCode( code );
    }

    private byte[] serialize( short v )
    {
        byte[] ba = new byte[2];

        // Low byte first, so 0x0002 becomes {0x02, 0x00}.
        for ( int i = 0; i < 2; i++ )
        {
            ba[i] = (byte) ( ( v >> ( 8 * i ) ) & 0xFF );
        }

        return ba;
    }

    private short deserialize( final byte[] v )
    {
        short val = 0;
        short tempVal;

        // Only exactly two bytes are decoded here, while setBytes accepts longer arrays; a longer
        // value makes every getter throw.
        if ( 2 != v.length )
        {
            throw new IllegalArgumentException( "Byte Array must be 2 bytes" );
        }

        for ( int i = 0; i < 2; i++ )
        {
            // The high byte shifted into a short can turn negative, and the wrapping sum still
            // gives the right bits: {0xFF, 0xFF} yields 255 + (-256) = -1, which is (short) 0xFFFF
            // and matches MMB_INVALID_VALUE.
            tempVal = (short) ( ( v[i] & 0xFF ) << ( 8 * i ) );

            val += tempVal;
        }

        return val;
    }

    public short getValue()
    {
        return deserialize( this.value );
    }

    public void setValue( final short v )
    {
        final byte[] ba = serialize( v );

        setBytes( ba );
    }

    public static ConcreteApplicationInformationEnum getConcreteApplicationInformationEnum( final short v )
    {
        return ConcreteApplicationInformationEnum.get( v );
    }

    public short getCode()
    {
        return deserialize( this.value );
    }

    private void setCode( final short v )
    {
        final byte[] ba = serialize( v );

        setBytes( ba );
    }

    public String getLabel()
    {
        // A code without a constant falls back to fixed text instead of null.
        return ( ( null == ConcreteApplicationInformationEnum.get( getCode() ) ) ? "Unknown Value " : ConcreteApplicationInformationEnum.get( getCode() ).getLabel() );
    }

    @Override
    public byte getZigBeeTypeId()
    {
        return (byte) 0x31;
    }

    @Override
    public String toString()
    {
        // A known code prints as its label followed by the signed decimal code, so 0xFFFF shows as
        // "MMB Invalid Value -1".
        return ( ( null == ConcreteApplicationInformationEnum.get( getCode() ) ) ? ( "Unknown Value " + getCode() ) : ( ConcreteApplicationInformationEnum.get( getCode() ).getLabel() + " " + getCode() ) );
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
