package com.telnoren.serial.types;

/**
 * Base of the ZigBee cluster library data types: a serial type that also carries its ZCL type id,
 * the byte AnyType writes in front of the value.
 */
public abstract class AZigBeeType extends ASerialType
{
    public AZigBeeType()
    {
        super();
    }

    public abstract byte getZigBeeTypeId();
}
