/*
 * Models the response to the attribute list request. It carries the same four fields as the
 * request, followed by a SerialList of AttributeID values. Every constructor passes the bytes 7
 * and -125 to ARHAFrame; -125 is the signed byte form of 0x83, the request's 3 with bit 7 set.
 * Frames are filled by parse() from raw bytes or by build() from text fields.
 */
package com.telnoren.serial.rha.discovery;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.AttributeID;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.SerialList;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHADiscoverAttributeListResponse extends ARHAFrame 
{
	private UInt8 addressTableIndex = new UInt8();
	private UInt8 endpointID = new UInt8();
	private ClusterSideEnum clusterSide = new ClusterSideEnum();
	private ClusterID clusterID = new ClusterID();
	/**
	 * Holds the variable-length part of the payload and is typed by AttributeID.class.
	 */
	private SerialList<AttributeID> attributesList = new SerialList<AttributeID>(AttributeID.class, 1);
	
	public RHADiscoverAttributeListResponse() 
	{
		super((byte) 7, (byte) -125);
	}

	public RHADiscoverAttributeListResponse(byte frameSequence, byte[] payload) 
	{
		super((byte) 7, (byte) -125);
		setFrameSequence(frameSequence);
		// Java field initializers run after super() returns and before this line, so parse() sees
		// non-null field objects.
		_payload = payload.clone();
		parse();
	}
	
	public RHADiscoverAttributeListResponse(byte frameSequence, String[] fields) 
	{
		super((byte) 7, (byte) -125);
		setFrameSequence(frameSequence);
		build(fields);
	}
	
	public RHADiscoverAttributeListResponse(String[] fields) 
	{
		super((byte) 7, (byte) -125);
		build(fields);
	}
	
	/**
	 * The attribute list goes last, after the four single-value fields. Moving it changes which
	 * position each field takes in the list.
	 */
	@Override
	protected void updatePayloadObjects() 
	{
		List<ASerialType> payloadObjs = new ArrayList<ASerialType>(5);
		payloadObjs.add(addressTableIndex);
		payloadObjs.add(endpointID);
		payloadObjs.add(clusterSide);
		payloadObjs.add(clusterID);
		payloadObjs.add(attributesList);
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

	/**
	 * Returns this frame's own list, not a copy, so changes to it are changes to this frame's
	 * field.
	 */
	public SerialList<AttributeID> getAttributesList() {
		return attributesList;
	}

	public void setAttributesList(SerialList<AttributeID> attributesList) {
		this.attributesList = attributesList;
	}
		
}
