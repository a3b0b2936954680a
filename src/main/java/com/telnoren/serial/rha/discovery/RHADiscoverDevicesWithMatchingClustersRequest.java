/*
 * Models a request for devices that have a given cluster, with a payload of a cluster side
 * followed by a cluster ID. Every constructor passes the bytes 7 and 0 to ARHAFrame. The two
 * fields are filled by parse() from raw bytes or by build() from text fields.
 * updatePayloadObjects() lists the fields in payload order.
 */
package com.telnoren.serial.rha.discovery;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.ClusterSideEnum;

import java.util.ArrayList;
import java.util.List;

public class RHADiscoverDevicesWithMatchingClustersRequest extends ARHAFrame {
	private ClusterSideEnum clusterSide = new ClusterSideEnum();
	private ClusterID clusterID = new ClusterID();
	
	public RHADiscoverDevicesWithMatchingClustersRequest() {
		super((byte) 7, (byte) 0);
	}

	public RHADiscoverDevicesWithMatchingClustersRequest(byte frameSequence, byte[] payload) {
		super((byte) 7, (byte) 0);
		setFrameSequence(frameSequence);
		// Cloning keeps the caller's array separate from this frame. A null payload throws
		// NullPointerException before parse() runs.
		_payload = payload.clone();
		parse();
	}

	public RHADiscoverDevicesWithMatchingClustersRequest(byte frameSequence, String[] fields) {
		super((byte) 7, (byte) 0);
		setFrameSequence(frameSequence);
		build(fields);
	}

	public RHADiscoverDevicesWithMatchingClustersRequest(String[] fields) {
		super((byte) 7, (byte) 0);
		build(fields);
	}

	/**
	 * Unlike the other requests, this one has no address table index or endpoint ID, so the list
	 * starts with the cluster side.
	 */
	@Override
	protected void updatePayloadObjects() {
		List<ASerialType> payloadObjs = new ArrayList<ASerialType>(2);
		payloadObjs.add(clusterSide);
		payloadObjs.add(clusterID);
		setPayloadObjects(payloadObjs);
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
