/*
 * Declares the network steering frame, tagged 0x13/0x06, which has no payload fields; only the
 * tag, plus the frame sequence where one is given, is set by its constructors.
 */
package com.telnoren.serial.rha.networkcomissioning;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHANetworkSteering extends ARHAFrame {
	public RHANetworkSteering() {
		super((byte) 0x13, (byte) 0x06);
	}

	public RHANetworkSteering(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x13, (byte) 0x06);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHANetworkSteering(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x06);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHANetworkSteering(String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x06);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// Empty list; there are no field objects to parse into or build from.
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		setPayloadObjects(_serialTypes);
	}
}
