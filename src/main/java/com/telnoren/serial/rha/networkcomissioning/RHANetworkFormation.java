/*
 * Declares the network formation frame, tagged 0x13/0x05, with no payload fields; every
 * constructor sets the same tag, and three of them add a sequence number, cloned raw bytes or
 * strings.
 */
package com.telnoren.serial.rha.networkcomissioning;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHANetworkFormation extends ARHAFrame {
	public RHANetworkFormation() {
		super((byte) 0x13, (byte) 0x05);
	}

	public RHANetworkFormation(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x13, (byte) 0x05);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHANetworkFormation(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x05);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHANetworkFormation(String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x05);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// Nothing to list, since this frame holds no field objects of its own.
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		setPayloadObjects(_serialTypes);
	}
}
