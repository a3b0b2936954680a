/*
 * Wraps any ZigBee-typed value as one type-id byte followed by that value's own encoding. setValue
 * writes the wrapped object's getZigBeeTypeId and bytes into value. getValue and toString read the
 * first byte back, look it up in the ZigBeeType table, build a fresh instance by reflection and
 * load it with the remaining bytes. getTypeLength does the same lookup on an outside buffer, so
 * enclosing records can find where this value ends. A null value is stored as the single byte
 * 0xFF, which has no table entry.
 */
package com.telnoren.serial.types;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class AnyType extends AZigBeeType
{

    /**
     * Maps each type-id byte to the class that decodes it; lookup is filled once from every
     * constant when the enum class initializes.
     */
    protected static enum ZigBeeType
    {
        DATA8( (byte) 0x08, Data8.class ),
        DATA16( (byte) 0x09, Data16.class ),
        DATA24( (byte) 0x0A, Data24.class ),
        DATA32( (byte) 0x0B, Data32.class ),
        DATA40( (byte) 0x0C, Data40.class ),
        DATA48( (byte) 0x0D, Data48.class ),
        DATA56( (byte) 0x0E, Data56.class ),
        DATA64( (byte) 0x0F, Data64.class ),
        BOOLEAN( (byte) 0x10, Boolean.class ),
        BITMAP8( (byte) 0x18, Bitmap8.class ),
        BITMAP16( (byte) 0x19, Bitmap16.class ),
        BITMAP24( (byte) 0x1A, Bitmap24.class ),
        BITMAP32( (byte) 0x1B, Bitmap32.class ),
        BITMAP40( (byte) 0x1C, Bitmap40.class ),
        BITMAP48( (byte) 0x1D, Bitmap48.class ),
        BITMAP56( (byte) 0x1E, Bitmap56.class ),
        BITMAP64( (byte) 0x1F, Bitmap64.class ),
        UINT8( (byte) 0x20, UInt8.class ),
        UINT16( (byte) 0x21, UInt16.class ),
        UINT24( (byte) 0x22, UInt24.class ),
        UINT32( (byte) 0x23, UInt32.class ),
        UINT40( (byte) 0x24, UInt40.class ),
        UINT48( (byte) 0x25, UInt48.class ),
        UINT56( (byte) 0x26, UInt56.class ),
        UINT64( (byte) 0x27, UInt64.class ),
        INT8( (byte) 0x28, Int8.class ),
        INT16( (byte) 0x29, Int16.class ),
        INT24( (byte) 0x2A, Int24.class ),
        INT32( (byte) 0x2B, Int32.class ),
        INT40( (byte) 0x2C, Int40.class ),
        INT48( (byte) 0x2D, Int48.class ),
        INT56( (byte) 0x2E, Int56.class ),
        INT64( (byte) 0x2F, Int64.class ),
        ENUM8( (byte) 0x30, Enum8.class ),
        ENUM16( (byte) 0x31, Enum16.class ),
        OCTET_STRING( (byte) 0x41, OctetString.class ),
        CHARACTER_STRING( (byte) 0x42, CharacterString.class ),
        LONG_OCTET_STRING( (byte) 0x43, LongOctetString.class ),
        LONG_CHARACTER_STRING( (byte) 0x44, LongCharacterString.class ),
        ZIGBEEARRAY( (byte) 0x48, ZigBeeArray.class ),
        UTC_TIME( (byte) 0xE2, UTCTime.class ),
        CLUSTER_ID( (byte) 0xE8, ClusterID.class ),
        ATTRIBUTE_ID( (byte) 0xE9, AttributeID.class ),
        BACNET_OID( (byte) 0xEA, BACnetOID.class ),
        IEEE_ADDRESS( (byte) 0xF0, IEEEAddress.class ),
        SECURITY_KEY( (byte) 0xF1, SecurityKey.class );
        private static final Map<Byte, ZigBeeType> lookup = new HashMap<Byte, ZigBeeType>();

        static
        {
            for ( ZigBeeType t : EnumSet.allOf( ZigBeeType.class ) )
            {
                lookup.put( t.getId(), t );
            }
        }

        private byte id;
        private Class< ? extends AZigBeeType> clazz;

        private ZigBeeType( byte id, Class< ? extends AZigBeeType> clazz )
        {
            this.id = id;
            this.clazz = clazz;
        }

        public byte getId()
        {
            return this.id;
        }

        /**
         * The mapped class needs a public no-argument constructor, and any reflection failure
         * yields null instead of an exception.
         */
        public AZigBeeType getInstance()
        {
            try
            {
                Constructor< ? extends AZigBeeType> ctor = this.clazz.getConstructor();
                return ctor.newInstance();
            }
            catch ( InstantiationException x )
            {
                return null;
            }
            catch ( IllegalAccessException x )
            {
                return null;
            }
            catch ( InvocationTargetException x )
            {
                return null;
            }
            catch ( NoSuchMethodException x )
            {
                return null;
            }
        }

        public static ZigBeeType get( byte id )
        {
            return lookup.get( id );
        }

    }

    public AnyType()
    {
        setValue( null );
    }

    public AnyType( final AZigBeeType v )
    {
        setValue( v );
    }

    public AZigBeeType getValue()
    {
        // Only the id comes from the stored bytes and the class comes from the table, so
        // ApplicationInformationEnum, which writes 0x31, reads back as Enum16.
        byte type = (byte) ( this.value[0] & 0xFF );
        ZigBeeType zt = ZigBeeType.get( type );

        if ( null == zt )
        {
            return null;
        }

        AZigBeeType obj = zt.getInstance();

        if ( null != obj )
        {
            // Drops the id byte, so {0xE9, 0x10, 0x00} hands {0x10, 0x00} to a new AttributeID.
            obj.setBytes( Arrays.copyOfRange( this.value, 1, this.value.length ) );
        }

        return obj;
    }

    public void setValue( final AZigBeeType val )
    {
        // No wrapped value becomes the one-byte array {0xFF}, which meets the minimum length of 1;
        // getValue then returns null because 0xFF has no table entry.
        if ( null == val )
        {
            final byte[] newVal =
            {
                (byte) 0xFF
            };

            setBytes( newVal );
        }
        else
        {
            final byte[] objVal = val.getBytes();

            byte[] newVal = new byte[objVal.length + 1];

            // The id goes first so a reader can pick the decoder; an AttributeID of 0x0010 becomes
            // {0xE9, 0x10, 0x00}.
            newVal[0] = val.getZigBeeTypeId();

            for ( int i = 0; i < objVal.length; i++ )
            {
                newVal[i + 1] = objVal[i];
            }

            setBytes( newVal );
        }

    }

    @Override
    public byte getZigBeeTypeId()
    {
        return (byte) 0xFF;
    }

    @Override
    public int getMinLength()
    {
        return 1;
    }

    @Override
    public int getTypeLength( byte[] ba, final int offset )
    {
        byte type = (byte) ( ba[offset] & 0xFF );
        ZigBeeType zt = ZigBeeType.get( type );

        if ( null == zt )
        {
            // An unknown id, including the null marker 0xFF, counts as the id byte alone.
            return 1;
        }
        AZigBeeType obj = zt.getInstance();

        // Adds one for the id byte: for id 0xE9, AttributeID reports 2, giving 3.
        return ( obj.getTypeLength( ba, offset + 1 ) + 1 );
    }

    @Override
    public String toString()
    {
        byte type = (byte) ( this.value[0] & 0xFF );
        ZigBeeType zt = ZigBeeType.get( type );
        if ( null == zt )
        {
            // Unknown ids and failed instantiation both print as an empty string.
            return "";
        }
        AZigBeeType obj = zt.getInstance();
        if ( null == obj )
        {
            return "";
        }
        obj.setBytes( Arrays.copyOfRange( this.value, 1, this.value.length ) );
        return obj.toString();
    }

}
