/*
 * Declares the network status request frame, tagged 0x13/0x08, with an empty payload field list;
 * the sequence number constructors set the frame sequence before parsing or building.
 */
package com.telnoren.serial.rha.networkcomissioning;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHANetworkStatusRequest extends ARHAFrame {
	public RHANetworkStatusRequest() {
		super((byte) 0x13, (byte) 0x08);
	}

	public RHANetworkStatusRequest(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x13, (byte) 0x08);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHANetworkStatusRequest(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x08);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHANetworkStatusRequest(String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x08);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// Zero fields, so a payload parsed into this frame has nothing to fill.
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		setPayloadObjects(_serialTypes);
	}
}
