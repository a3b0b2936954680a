/*
 * Models a payload-free frame tagged by the byte pair 0x55, 0x04 given to the superclass. It is
 * created empty, decoded from raw bytes, or built from strings.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHABootloaderVersionRequest extends ARHAFrame {

	// Constructor(s)
	public RHABootloaderVersionRequest() {
		super((byte) 0x55, (byte) 0x04);
	}

	public RHABootloaderVersionRequest(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0x04);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHABootloaderVersionRequest(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x04);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHABootloaderVersionRequest(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x04);
		build(vFrameStrings);
	}

	// Pay load build and parse
	@Override
	protected void updatePayloadObjects() {
		// Instantiate available frame layout elements
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		// An empty list means this frame type declares no payload fields.
		setPayloadObjects(_serialTypes);
	}

}
