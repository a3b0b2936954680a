/*
 * Models an endpoint-list discovery request whose only payload field is an address table index.
 * Every constructor passes the bytes 7 and 1 to ARHAFrame. The field is then filled by parse()
 * from raw bytes or by build() from text fields.
 */
package com.telnoren.serial.rha.discovery;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHADiscoverEndpointListRequest extends ARHAFrame 
{
	private UInt8 addressTableIndex = new UInt8();
	
	public RHADiscoverEndpointListRequest() 
	{
		super((byte) 7, (byte) 1);
	}

	public RHADiscoverEndpointListRequest(byte frameSequence, byte[] payload) 
	{
		super((byte) 7, (byte) 1);
		setFrameSequence(frameSequence);
		// A null payload throws NullPointerException here. Otherwise the clone keeps later caller
		// writes out of this frame.
		_payload = payload.clone();
		parse();
	}

	public RHADiscoverEndpointListRequest(byte frameSequence, String[] fields) 
	{
		super((byte) 7, (byte) 1);
		setFrameSequence(frameSequence);
		build(fields);
	}
	
	public RHADiscoverEndpointListRequest(String[] fields) 
	{
		super((byte) 7, (byte) 1);
		build(fields);
	}
	
	/**
	 * The single-entry list makes the payload just the address table index.
	 */
	@Override
	protected void updatePayloadObjects() 
	{
		List<ASerialType> payloadObjs = new ArrayList<ASerialType>(1);
		payloadObjs.add(addressTableIndex);
		setPayloadObjects(payloadObjs);
	}

	public UInt8 getAddressTableIndex() {
		return addressTableIndex;
	}

	public void setAddressTableIndex(UInt8 addressTableIndex) {
		this.addressTableIndex = addressTableIndex;
	}
}
