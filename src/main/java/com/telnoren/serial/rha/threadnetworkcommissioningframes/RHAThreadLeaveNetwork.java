/*
 * Models a frame tagged by the byte pair 0x81, 0x04 given to the superclass, with an empty payload
 * layout. Instances come empty, from raw payload bytes, or from strings.
 */
package com.telnoren.serial.rha.threadnetworkcommissioningframes;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHAThreadLeaveNetwork extends ARHAFrame {
	// Constructor(s)
	public RHAThreadLeaveNetwork() {
		super((byte) 0x81, (byte) 0x04);
	}

	public RHAThreadLeaveNetwork(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x81, (byte) 0x04);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHAThreadLeaveNetwork(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x81, (byte) 0x04);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	/**
	 * No sequence number is set here, so it stays at whatever the superclass constructor leaves.
	 */
	public RHAThreadLeaveNetwork(String[] vFrameStrings) {
		super((byte) 0x81, (byte) 0x04);
		build(vFrameStrings);
	}

	// Pay load build and parse
	@Override
	protected void updatePayloadObjects() {
		// Instantiate available frame layout elements
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		setPayloadObjects(_serialTypes);
	}

}
