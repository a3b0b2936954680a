/*
 * Models a payload-free frame tagged by the byte pair 0x81, 0x00 given to the superclass. Each
 * constructor sets that pair first and then optionally sets a sequence number and either parses
 * bytes or builds from strings.
 */
package com.telnoren.serial.rha.threadnetworkcommissioningframes;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHAThreadJoinNetwork extends ARHAFrame {
	// Constructor(s)
	public RHAThreadJoinNetwork() {
		super((byte) 0x81, (byte) 0x00);
	}

	public RHAThreadJoinNetwork(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x81, (byte) 0x00);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHAThreadJoinNetwork(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x81, (byte) 0x00);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAThreadJoinNetwork(String[] vFrameStrings) {
		super((byte) 0x81, (byte) 0x00);
		build(vFrameStrings);
	}

	// Pay load build and parse
	@Override
	protected void updatePayloadObjects() {
		// Instantiate available frame layout elements
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		// The empty list registers no payload fields for this frame type.
		setPayloadObjects(_serialTypes);
	}

}
