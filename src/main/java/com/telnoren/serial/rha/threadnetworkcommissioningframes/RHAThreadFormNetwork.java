/*
 * Models a frame that carries no payload fields and is tagged by the byte pair 0x81, 0x01 given to
 * the superclass. It can be created empty, decoded from raw payload bytes, or built from an array
 * of strings.
 */
package com.telnoren.serial.rha.threadnetworkcommissioningframes;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHAThreadFormNetwork extends ARHAFrame {
	// Constructor(s)
	public RHAThreadFormNetwork() {
		super((byte) 0x81, (byte) 0x01);
	}

	public RHAThreadFormNetwork(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x81, (byte) 0x01);
		setFrameSequence(vFrameSequenceNumber);
		// Cloning keeps later writes to the caller's array out of this frame, and a null array
		// throws here before parse() runs.
		_payload = vPayload.clone();
		parse();
	}

	public RHAThreadFormNetwork(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x81, (byte) 0x01);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAThreadFormNetwork(String[] vFrameStrings) {
		super((byte) 0x81, (byte) 0x01);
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
