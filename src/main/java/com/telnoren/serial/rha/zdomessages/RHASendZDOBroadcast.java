/*
 * Holds the fields of a ZDO broadcast frame as typed serial values and hands them to the ARHAFrame
 * base in a fixed order. Every constructor first calls the base with the same two bytes. The
 * byte-array constructor copies the raw bytes into the inherited _payload and then calls parse().
 * The string-array constructors call build(fields), one of them after setting the frame sequence.
 * updatePayloadObjects is the hook that gives the base the seven field objects, and the getters
 * and setters expose those objects themselves.
 */
package com.telnoren.serial.rha.zdomessages;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHASendZDOBroadcast extends ARHAFrame
{

    private UInt8 broadcastAddress = new UInt8();
    private UInt8 notUsed = new UInt8();
    private UInt8 radius = new UInt8();
    private UInt16 zDOCommandID = new UInt16();
    private Bitmap8 options = new Bitmap8();
    private UInt8 transactionSequenceNumber = new UInt8();
    /**
     * This typed field is separate from the inherited raw _payload byte array, and it is the last
     * entry handed to the base, after the six fixed-size fields.
     */
    private OctetString payload = new OctetString();

    public RHASendZDOBroadcast()
    {
        super( (byte) 4, (byte) 2 );
    }

    public RHASendZDOBroadcast(byte frameSequence, byte[] payload )
    {
        super( (byte) 4, (byte) 2 );

        setFrameSequence( frameSequence );
        // The array is cloned, so later writes by the caller to their own array cannot reach what
        // parse() reads.
        this._payload = payload.clone( );
        parse( );
    }
    
    public RHASendZDOBroadcast( byte frameSequence, String[] fields )
    {
        super( (byte) 4, (byte) 2 );

        setFrameSequence( frameSequence );
        build( fields );
    }

    public RHASendZDOBroadcast( String[] fields )
    {
        super( (byte) 4, (byte) 2 );
        build( fields );
    }


    @Override
    protected void updatePayloadObjects( )
    {
        // The list holds references to the field objects current at this moment, so a setter
        // called afterwards replaces the field but not the entry already handed over, until this
        // hook runs again.
        List<ASerialType> payloadObjs = new ArrayList<ASerialType>(7);

        payloadObjs.add( this.broadcastAddress );
        payloadObjs.add( this.notUsed );
        payloadObjs.add( this.radius );
        payloadObjs.add( this.zDOCommandID );
        payloadObjs.add( this.options );
        payloadObjs.add( this.transactionSequenceNumber );
        payloadObjs.add( this.payload );

        setPayloadObjects( payloadObjs );
    }

    public UInt8 getBroadcastAddress()
    {
        return this.broadcastAddress;
    }

    public void setBroadcastAddress( UInt8 val )
    {
        this.broadcastAddress = val;
    }

    public UInt8 getNotUsed()
    {
        return this.notUsed;
    }

    public void setNotUsed( UInt8 val )
    {
        this.notUsed = val;
    }

    public UInt8 getRadius()
    {
        return this.radius;
    }

    public void setRadius( UInt8 val )
    {
        this.radius = val;
    }

    public UInt16 getZDOCommandID()
    {
        return this.zDOCommandID;
    }

    public void setZDOCommandID( UInt16 val )
    {
        this.zDOCommandID = val;
    }

    public Bitmap8 getOptions()
    {
        return this.options;
    }

    public void setOptions( Bitmap8 val )
    {
        this.options = val;
    }

    public UInt8 getTransactionSequenceNumber()
    {
        return this.transactionSequenceNumber;
    }

    public void setTransactionSequenceNumber( UInt8 val )
    {
        this.transactionSequenceNumber = val;
    }

    public OctetString getPayload()
    {
        return this.payload;
    }

    public void setPayload( OctetString val )
    {
        this.payload = val;
    }


}
