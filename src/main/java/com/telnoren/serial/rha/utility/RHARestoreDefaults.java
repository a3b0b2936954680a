/*
 * Represents the frame with header pair 0x55/0x01, which has no payload fields. As with RHAReset
 * at 0x55/0x00, the constructors only set the header and an optional sequence number, and pass
 * given input to parse or build.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHARestoreDefaults extends ARHAFrame {
	public RHARestoreDefaults() {
		super((byte) 0x55, (byte) 0x01);
	}

	public RHARestoreDefaults(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0x01);
		setFrameSequence(vFrameSequenceNumber);
		// Copies the caller's array before parsing.
		_payload = vPayload.clone();
		parse();
	}

	public RHARestoreDefaults(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x01);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHARestoreDefaults(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x01);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		setPayloadObjects(_serialTypes);
	}
}
