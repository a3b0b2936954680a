/*
 * Models the response to the cluster-list request. The payload is the address table index and
 * endpoint ID, then a list of server cluster IDs and a list of client cluster IDs. Every
 * constructor passes the bytes 7 and -126 to ARHAFrame; -126 is 0x82, the request's 2 with bit 7
 * set. Frames are filled by parse() from raw bytes or by build() from text fields.
 */
package com.telnoren.serial.rha.discovery;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.SerialList;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHADiscoverClustersListResponse extends ARHAFrame {
	private UInt8 addressTableIndex = new UInt8();
	private UInt8 endpointID = new UInt8();
	/**
	 * The two lists share one element type, ClusterID. Only their position in the payload list
	 * tells server IDs from client IDs.
	 */
	private SerialList<ClusterID> serverClusterIDsList = new SerialList<ClusterID>(ClusterID.class, 1);
	private SerialList<ClusterID> clientClusterIDsList = new SerialList<ClusterID>(ClusterID.class, 1);
	
	public RHADiscoverClustersListResponse() {
		super((byte) 7, (byte) -126);
	}

	public RHADiscoverClustersListResponse(byte frameSequence, byte[] payload) {
		super((byte) 7, (byte) -126);
		setFrameSequence(frameSequence);
		// Fields are initialized before this point, so parse() fills existing objects rather than
		// nulls.
		_payload = payload.clone();
		parse();
	}

	public RHADiscoverClustersListResponse(byte frameSequence, String[] fields) {
		super((byte) 7, (byte) -126);
		setFrameSequence(frameSequence);
		build(fields);
	}

	public RHADiscoverClustersListResponse(String[] fields) {
		super((byte) 7, (byte) -126);
		build(fields);
	}

	/**
	 * The server list is added before the client list. Swapping these two adds would silently
	 * exchange their contents with no type error.
	 */
	@Override
	protected void updatePayloadObjects() {
		List<ASerialType> payloadObjs = new ArrayList<ASerialType>(4);
		payloadObjs.add(addressTableIndex);
		payloadObjs.add(endpointID);
		payloadObjs.add(serverClusterIDsList);
		payloadObjs.add(clientClusterIDsList);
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

	/**
	 * Returns the live list, so edits through it change this frame's field.
	 */
	public SerialList<ClusterID> getServerClusterIDsList() {
		return serverClusterIDsList;
	}

	public void setServerClusterIDsList(SerialList<ClusterID> serverClusterIDsList) {
		this.serverClusterIDsList = serverClusterIDsList;
	}

	public SerialList<ClusterID> getClientClusterIDsList() {
		return clientClusterIDsList;
	}

	public void setClientClusterIDsList(SerialList<ClusterID> clientClusterIDsList) {
		this.clientClusterIDsList = clientClusterIDsList;
	}

}
