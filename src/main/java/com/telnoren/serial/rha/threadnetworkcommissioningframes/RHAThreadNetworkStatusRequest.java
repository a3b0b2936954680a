/*
 * Models a frame with no payload fields, tagged by the byte pair 0x81, 0x08 given to the
 * superclass. Its constructors cover an empty frame, raw payload bytes with a sequence number, and
 * strings with or without one.
 */
package com.telnoren.serial.rha.threadnetworkcommissioningframes;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHAThreadNetworkStatusRequest extends ARHAFrame {
	// Constructor(s)
	public RHAThreadNetworkStatusRequest() {
		super((byte) 0x81, (byte) 0x08);
	}

	public RHAThreadNetworkStatusRequest(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x81, (byte) 0x08);
		setFrameSequence(vFrameSequenceNumber);
		// The payload is copied before parse() is called, so parse() never sees later changes to
		// the caller's array.
		_payload = vPayload.clone();
		parse();
	}

	public RHAThreadNetworkStatusRequest(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x81, (byte) 0x08);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAThreadNetworkStatusRequest(String[] vFrameStrings) {
		super((byte) 0x81, (byte) 0x08);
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
