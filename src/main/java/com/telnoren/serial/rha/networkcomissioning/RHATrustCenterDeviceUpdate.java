/*
 * Models the trust center device update frame, tagged 0x13/0x10, which carries a node ID, an EUI64
 * address and a device update event in that payload order. Cloned raw bytes are parsed and strings
 * are built into those three objects, which the getters return directly and the setters replace.
 */
package com.telnoren.serial.rha.networkcomissioning;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.DeviceUpdateEventEnum;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.NodeId;

import java.util.ArrayList;
import java.util.List;

/**
 * Sent unsolicited by the module when a device joins, rejoins or leaves.
 */
public class RHATrustCenterDeviceUpdate extends ARHAFrame {
	private NodeId nodeID = new NodeId();
	private IEEEAddress eUI64 = new IEEEAddress();
	/**
	 * Last in the payload, after the node ID and the EUI64.
	 */
	private DeviceUpdateEventEnum deviceUpdateEvent = new DeviceUpdateEventEnum();

	public RHATrustCenterDeviceUpdate() {
		super((byte) 0x13, (byte) 0x10);
	}

	public RHATrustCenterDeviceUpdate(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x13, (byte) 0x10);
		setFrameSequence(vFrameSequenceNumber);
		// Clones before parsing so the caller's array stays independent of the frame.
		_payload = vPayload.clone();
		parse();
	}

	public RHATrustCenterDeviceUpdate(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x10);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHATrustCenterDeviceUpdate(String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x10);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// Rebuilt on each call from the current fields, so a replaced object counts from then on.
		List<ASerialType> _serialTypes = new ArrayList<>(3);
		_serialTypes.add(nodeID);
		_serialTypes.add(eUI64);
		_serialTypes.add(deviceUpdateEvent);
		setPayloadObjects(_serialTypes);
	}

	public NodeId getNodeID() {
		return nodeID;
	}

	public void setNodeID(NodeId nodeID) {
		this.nodeID = nodeID;
	}

	public IEEEAddress getEUI64() {
		return eUI64;
	}

	public void setEUI64(IEEEAddress eUI64) {
		this.eUI64 = eUI64;
	}

	public DeviceUpdateEventEnum getDeviceUpdateEvent() {
		return deviceUpdateEvent;
	}

	public void setDeviceUpdateEvent(DeviceUpdateEventEnum deviceUpdateEvent) {
		this.deviceUpdateEvent = deviceUpdateEvent;
	}
}
