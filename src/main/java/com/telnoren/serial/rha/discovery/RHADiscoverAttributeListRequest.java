/*
 * Models a discovery request frame whose payload is four fields in a fixed order: an address table
 * index, an endpoint ID, a cluster side and a cluster ID. Every constructor passes the bytes 7 and
 * 3 to ARHAFrame. The fields are then filled either by parse() from raw bytes or by build() from
 * text fields. updatePayloadObjects() hands the base class the current field objects.
 */
package com.telnoren.serial.rha.discovery;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHADiscoverAttributeListRequest extends ARHAFrame {
	private UInt8 addressTableIndex = new UInt8();
	private UInt8 endpointID = new UInt8();
	private ClusterSideEnum clusterSide = new ClusterSideEnum();
	private ClusterID clusterID = new ClusterID();
	
	public RHADiscoverAttributeListRequest() {
		super((byte) 7, (byte) 3);
	}

	public RHADiscoverAttributeListRequest(byte frameSequence, byte[] payload) {
		super((byte) 7, (byte) 3);
		setFrameSequence(frameSequence);
		// Cloning means later writes to the caller's array cannot change this frame. A null
		// payload throws NullPointerException here, before parse() runs.
		_payload = payload.clone();
		parse();
	}

	public RHADiscoverAttributeListRequest(byte frameSequence, String[] fields) {
		super((byte) 7, (byte) 3);
		setFrameSequence(frameSequence);
		build(fields);
	}

	/**
	 * No setFrameSequence call is made, so the sequence is whatever ARHAFrame leaves it as.
	 */
	public RHADiscoverAttributeListRequest(String[] fields) {
		super((byte) 7, (byte) 3);
		build(fields);
	}

	/**
	 * The list is rebuilt from the fields on every call, so an object swapped in by a setter
	 * appears only after the next call.
	 */
	@Override
	protected void updatePayloadObjects() {
		List<ASerialType> payloadObjs = new ArrayList<ASerialType>(4);
		payloadObjs.add(addressTableIndex);
		payloadObjs.add(endpointID);
		payloadObjs.add(clusterSide);
		payloadObjs.add(clusterID);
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

	public ClusterSideEnum getClusterSide() {
		return clusterSide;
	}

	public void setClusterSide(ClusterSideEnum clusterSide) {
		this.clusterSide = clusterSide;
	}

	public ClusterID getClusterID() {
		return clusterID;
	}

	public void setClusterID(ClusterID clusterID) {
		this.clusterID = clusterID;
	}

}
