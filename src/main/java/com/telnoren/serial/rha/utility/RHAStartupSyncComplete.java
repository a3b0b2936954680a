/*
 * Represents the frame with header pair 0x55/0x0A, which carries no payload fields. Per
 * RHAStartupSyncRequest's Javadoc, it answers that request at 0x55/0x09. Constructors set the
 * header and parse copied bytes or build from strings.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHAStartupSyncComplete extends ARHAFrame {
	public RHAStartupSyncComplete() {
		super((byte) 0x55, (byte) 0x0A);
	}

	public RHAStartupSyncComplete(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0x0A);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHAStartupSyncComplete(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x0A);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAStartupSyncComplete(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x0A);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// There are no fields, so the list stays empty.
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		setPayloadObjects(_serialTypes);
	}
}
