/*
 * Frame with headers 0x14 0x00 whose payload is a destination node ID followed by an options
 * bitmask. It is created empty for setting fields, from received bytes, or from one hex string per
 * field. Every route relies on updatePayloadObjects to give ARHAFrame the field order.
 */
package com.telnoren.serial.rha.diagnostics;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.NodeId;

import java.util.ArrayList;
import java.util.List;

public class RHALatencyRequest extends ARHAFrame {
	private NodeId destinationNodeID = new NodeId();
	private Bitmap8 optionsBitmask = new Bitmap8();

	public RHALatencyRequest() {
		super((byte) 0x14, (byte) 0x00);
	}

	public RHALatencyRequest(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x14, (byte) 0x00);
		setFrameSequence(vFrameSequenceNumber);
		// The payload is cloned before parse, so the caller may reuse its buffer without
		// disturbing the decoded fields.
		_payload = vPayload.clone();
		parse();
	}

	public RHALatencyRequest(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x14, (byte) 0x00);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	/**
	 * No sequence number is set here, so hasFrameSequence stays false and getFrameSequence reports
	 * 0 until one is set.
	 */
	public RHALatencyRequest(String[] vFrameStrings) {
		super((byte) 0x14, (byte) 0x00);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// The list is rebuilt from the current fields on every call, so a setter that replaces a
		// field object takes effect at the next getBytes.
		List<ASerialType> _serialTypes = new ArrayList<>(2);
		_serialTypes.add(destinationNodeID);
		_serialTypes.add(optionsBitmask);
		setPayloadObjects(_serialTypes);
	}

	public NodeId getDestinationNodeID() {
		return destinationNodeID;
	}

	public void setDestinationNodeID(NodeId destinationNodeID) {
		this.destinationNodeID = destinationNodeID;
	}

	public Bitmap8 getOptionsBitmask() {
		return optionsBitmask;
	}

	public void setOptionsBitmask(Bitmap8 optionsBitmask) {
		this.optionsBitmask = optionsBitmask;
	}
}
