/*
 * Models the response to the endpoint-list request. Its payload is the address table index
 * followed by a SerialList of UInt8 endpoint IDs. Every constructor passes the bytes 7 and -127 to
 * ARHAFrame; -127 is 0x81, the request's 1 with bit 7 set. Frames are filled by parse() from raw
 * bytes or by build() from text fields.
 */
package com.telnoren.serial.rha.discovery;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.SerialList;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHADiscoverEndpointListResponse extends ARHAFrame 
{
	private UInt8 addressTableIndex = new UInt8();
	/**
	 * Holds the endpoint IDs as UInt8 elements. It comes after the index in the payload list.
	 */
	private SerialList<UInt8> endpointsList = new SerialList<UInt8>(UInt8.class, 1);
	
	public RHADiscoverEndpointListResponse() 
	{
		super((byte) 7, (byte) -127);
	}

	public RHADiscoverEndpointListResponse(byte frameSequence, byte[] payload) 
	{
		super((byte) 7, (byte) -127);
		setFrameSequence(frameSequence);
		// The fields already exist at this point, so parse() can fill both the index and the list.
		_payload = payload.clone();
		parse();
	}
	
	public RHADiscoverEndpointListResponse(byte frameSequence, String[] fields) 
	{
		super((byte) 7, (byte) -127);
		setFrameSequence(frameSequence);
		build(fields);
	}

	public RHADiscoverEndpointListResponse(String[] fields) 
	{
		super((byte) 7, (byte) -127);
		build(fields);
	}
	
	@Override
	protected void updatePayloadObjects() 
	{
		List<ASerialType> payloadObjs = new ArrayList<ASerialType>(2);
		payloadObjs.add(addressTableIndex);
		payloadObjs.add(endpointsList);
		setPayloadObjects(payloadObjs);
	}

	public UInt8 getAddressTableIndex() {
		return addressTableIndex;
	}

	public void setAddressTableIndex(UInt8 addressTableIndex) {
		this.addressTableIndex = addressTableIndex;
	}

	/**
	 * Returns this frame's own list, so adding endpoints to it changes the frame directly.
	 */
	public SerialList<UInt8> getEndpointsList() {
		return endpointsList;
	}

	public void setEndpointsList(SerialList<UInt8> endpointsList) {
		this.endpointsList = endpointsList;
	}
}
