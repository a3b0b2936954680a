/*
 * Models the network status frame, tagged 0x13/0x88, which reports network state, device type,
 * channel, node ID, short and extended PAN ID, and permit join time as seven typed field objects.
 * Raw bytes are cloned and then parsed into them, strings are built into them, and
 * updatePayloadObjects hands them on in that order each time it is called.
 */
package com.telnoren.serial.rha.networkcomissioning;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.DeviceTypeEnum;
import com.telnoren.serial.types.ExtendedPanId;
import com.telnoren.serial.types.NetworkStateEnum;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.PanId;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Also sent unsolicited whenever the network state changes.
 */
public class RHANetworkStatusResponse extends ARHAFrame {
	/**
	 * All seven objects are created by initializers, which run after the super call and before any
	 * constructor body, so parse() and build() find them in place.
	 */
	private NetworkStateEnum networkState = new NetworkStateEnum();
	private DeviceTypeEnum zigBeeDeviceType = new DeviceTypeEnum();
	private UInt8 channel = new UInt8();
	private NodeId nodeID = new NodeId();
	private PanId shortPANID = new PanId();
	private ExtendedPanId extendedPANID = new ExtendedPanId();
	private UInt8 permitJoinTime = new UInt8();

	public RHANetworkStatusResponse() {
		super((byte) 0x13, (byte) 0x88);
	}

	public RHANetworkStatusResponse(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x13, (byte) 0x88);
		setFrameSequence(vFrameSequenceNumber);
		// Works on a private copy; a null payload throws NullPointerException before parse() runs.
		_payload = vPayload.clone();
		parse();
	}

	public RHANetworkStatusResponse(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x88);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHANetworkStatusResponse(String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x88);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// This order is the payload order, and changing it moves every later field; for example,
		// swapping channel and node ID would put each value in the other's slot.
		List<ASerialType> _serialTypes = new ArrayList<>(7);
		_serialTypes.add(networkState);
		_serialTypes.add(zigBeeDeviceType);
		_serialTypes.add(channel);
		_serialTypes.add(nodeID);
		_serialTypes.add(shortPANID);
		_serialTypes.add(extendedPANID);
		_serialTypes.add(permitJoinTime);
		setPayloadObjects(_serialTypes);
	}

	/**
	 * Returns the held object itself, not a copy, so changing it changes this frame.
	 */
	public NetworkStateEnum getNetworkState() {
		return networkState;
	}

	public void setNetworkState(NetworkStateEnum networkState) {
		this.networkState = networkState;
	}

	public DeviceTypeEnum getZigBeeDeviceType() {
		return zigBeeDeviceType;
	}

	public void setZigBeeDeviceType(DeviceTypeEnum zigBeeDeviceType) {
		this.zigBeeDeviceType = zigBeeDeviceType;
	}

	public UInt8 getChannel() {
		return channel;
	}

	public void setChannel(UInt8 channel) {
		this.channel = channel;
	}

	public NodeId getNodeID() {
		return nodeID;
	}

	public void setNodeID(NodeId nodeID) {
		this.nodeID = nodeID;
	}

	public PanId getShortPANID() {
		return shortPANID;
	}

	public void setShortPANID(PanId shortPANID) {
		this.shortPANID = shortPANID;
	}

	public ExtendedPanId getExtendedPANID() {
		return extendedPANID;
	}

	public void setExtendedPANID(ExtendedPanId extendedPANID) {
		this.extendedPANID = extendedPANID;
	}

	public UInt8 getPermitJoinTime() {
		return permitJoinTime;
	}

	public void setPermitJoinTime(UInt8 permitJoinTime) {
		this.permitJoinTime = permitJoinTime;
	}
}
