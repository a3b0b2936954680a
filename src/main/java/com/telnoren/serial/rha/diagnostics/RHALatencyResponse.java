/*
 * Frame with headers 0x14 0x80 carrying a target node ID and a latency record, in that wire order.
 * It is decoded from received bytes or built from hex strings. updatePayloadObjects supplies
 * ARHAFrame with the field list that parse, build and getBytes all walk.
 */
package com.telnoren.serial.rha.diagnostics;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.LatencyResponseRecord;
import com.telnoren.serial.types.NodeId;

import java.util.ArrayList;
import java.util.List;

public class RHALatencyResponse extends ARHAFrame {
	private NodeId targetNodeID = new NodeId();
	/**
	 * Its length on the wire is whatever LatencyResponseRecord's getTypeLength reports. parse
	 * gives it the bytes that follow the node ID.
	 */
	private LatencyResponseRecord latencyRecord = new LatencyResponseRecord();

	public RHALatencyResponse() {
		super((byte) 0x14, (byte) 0x80);
	}

	public RHALatencyResponse(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x14, (byte) 0x80);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		// The cloned payload is decoded field by field in list order. A payload shorter than the
		// fields need surfaces as an exception from this constructor.
		parse();
	}

	public RHALatencyResponse(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x14, (byte) 0x80);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHALatencyResponse(String[] vFrameStrings) {
		super((byte) 0x14, (byte) 0x80);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// Node ID first, record second; swapping them would shift every byte during both parse and
		// getBytes.
		List<ASerialType> _serialTypes = new ArrayList<>(2);
		_serialTypes.add(targetNodeID);
		_serialTypes.add(latencyRecord);
		setPayloadObjects(_serialTypes);
	}

	public NodeId getTargetNodeID() {
		return targetNodeID;
	}

	public void setTargetNodeID(NodeId targetNodeID) {
		this.targetNodeID = targetNodeID;
	}

	public LatencyResponseRecord getLatencyRecord() {
		return latencyRecord;
	}

	public void setLatencyRecord(LatencyResponseRecord latencyRecord) {
		this.latencyRecord = latencyRecord;
	}
}
