/*
 * Models the response to the matching-clusters request. It names a device address, an endpoint,
 * and the cluster side and cluster ID that matched. Every constructor passes the bytes 7 and -128
 * to ARHAFrame; -128 is 0x80, the request's 0 with bit 7 set. Frames are filled by parse() from
 * raw bytes or by build() from text fields.
 */
package com.telnoren.serial.rha.discovery;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.CharacterString;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHADiscoverDevicesWithMatchingClustersResponse extends ARHAFrame {
	/**
	 * The address is held as a CharacterString, not as a UInt8 table index like the other frames
	 * use.
	 */
	private CharacterString address = new CharacterString();
	private UInt8 endpointID = new UInt8();
	private ClusterSideEnum clusterSide = new ClusterSideEnum();
	private ClusterID clusterID = new ClusterID();
	
	public RHADiscoverDevicesWithMatchingClustersResponse() {
		super((byte) 7, (byte) -128);
	}

	public RHADiscoverDevicesWithMatchingClustersResponse(byte frameSequence, byte[] payload) {
		super((byte) 7, (byte) -128);
		setFrameSequence(frameSequence);
		// Field initializers have already run here, so parse() works on four non-null field
		// objects.
		_payload = payload.clone();
		parse();
	}

	public RHADiscoverDevicesWithMatchingClustersResponse(byte frameSequence, String[] fields) {
		super((byte) 7, (byte) -128);
		setFrameSequence(frameSequence);
		build(fields);
	}

	public RHADiscoverDevicesWithMatchingClustersResponse(String[] fields) {
		super((byte) 7, (byte) -128);
		build(fields);
	}

	/**
	 * The address comes first, then the endpoint, cluster side and cluster ID. This order must
	 * match the payload layout.
	 */
	@Override
	protected void updatePayloadObjects() {
		List<ASerialType> payloadObjs = new ArrayList<ASerialType>(4);
		payloadObjs.add(address);
		payloadObjs.add(endpointID);
		payloadObjs.add(clusterSide);
		payloadObjs.add(clusterID);
		setPayloadObjects(payloadObjs);
	}

	/**
	 * The address of the device that has endpoints and clusters that match the request
	 * @return address of the device
	 */
	public CharacterString getAddress() {
		return address;
	}

	/**
	 * Replacing the object takes effect in the payload only after updatePayloadObjects() rebuilds
	 * the list.
	 */
	public void setAddress(CharacterString address) {
		this.address = address;
	}

	/**
	 * The endpoint on the target device that includes bindable clusters.
	 * @return endpoint id
	 */
	public UInt8 getEndpointID() {
		return endpointID;
	}

	public void setEndpointID(UInt8 endpointID) {
		this.endpointID = endpointID;
	}

	/**
	 * The cluster side
	 * @return cluster side
	 */
	public ClusterSideEnum getClusterSide() {
		return clusterSide;
	}

	public void setClusterSide(ClusterSideEnum clusterSide) {
		this.clusterSide = clusterSide;
	}

	/**
	 * The matching cluster ID
	 * @return clusterID
	 */
	public ClusterID getClusterID() {
		return clusterID;
	}

	public void setClusterID(ClusterID clusterID) {
		this.clusterID = clusterID;
	}
}
