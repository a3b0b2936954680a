/*
 * Declares the leave network frame, tagged 0x13/0x04, which carries no payload fields; its four
 * constructors differ only in whether a sequence number, raw bytes or strings are given.
 */
package com.telnoren.serial.rha.networkcomissioning;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHALeaveNetwork extends ARHAFrame {
	public RHALeaveNetwork() {
		super((byte) 0x13, (byte) 0x04);
	}

	public RHALeaveNetwork(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x13, (byte) 0x04);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHALeaveNetwork(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x04);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHALeaveNetwork(String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x04);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// An empty list, so parsing and building have no field objects to fill.
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		setPayloadObjects(_serialTypes);
	}
}
