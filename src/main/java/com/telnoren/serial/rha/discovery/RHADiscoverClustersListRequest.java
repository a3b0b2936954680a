/*
 * Models a cluster-list discovery request whose payload is an address table index followed by an
 * endpoint ID. Every constructor passes the bytes 7 and 2 to ARHAFrame. The two fields are then
 * filled by parse() from raw bytes or by build() from text fields.
 */
package com.telnoren.serial.rha.discovery;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHADiscoverClustersListRequest extends ARHAFrame {
	private UInt8 addressTableIndex = new UInt8();
	private UInt8 endpointID = new UInt8();
	
	public RHADiscoverClustersListRequest() {
		super((byte) 7, (byte) 2);
	}

	public RHADiscoverClustersListRequest(byte frameSequence, byte[] payload) {
		super((byte) 7, (byte) 2);
		setFrameSequence(frameSequence);
		// The clone isolates this frame from the caller's array. A null payload fails with
		// NullPointerException before parse().
		_payload = payload.clone();
		parse();
	}

	public RHADiscoverClustersListRequest(byte frameSequence, String[] fields) {
		super((byte) 7, (byte) 2);
		setFrameSequence(frameSequence);
		build(fields);
	}

	public RHADiscoverClustersListRequest(String[] fields) {
		super((byte) 7, (byte) 2);
		build(fields);
	}

	/**
	 * The list holds exactly two entries, in the order the payload expects them.
	 */
	@Override
	protected void updatePayloadObjects() {
		List<ASerialType> payloadObjs = new ArrayList<ASerialType>(2);
		payloadObjs.add(addressTableIndex);
		payloadObjs.add(endpointID);
		setPayloadObjects(payloadObjs);
	}

	public UInt8 getAddressTableIndex() {
		return addressTableIndex;
	}

	public void setAddressTableIndex(UInt8 addressTableIndex) {
		this.addressTableIndex = addressTableIndex;
	}

	public UInt8 getEndpointID() {
		return endpointID;
	}

	public void setEndpointID(UInt8 endpointID) {
		this.endpointID = endpointID;
	}

}
