/*
 * Represents the frame with header pair 0x55/0x08, which carries no payload fields. The
 * constructors set the header and an optional sequence number. For any input given, they run parse
 * on a copied array or build on field strings.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHAHostStartupReady extends ARHAFrame {
	public RHAHostStartupReady() {
		super((byte) 0x55, (byte) 0x08);
	}

	public RHAHostStartupReady(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0x08);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHAHostStartupReady(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x08);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAHostStartupReady(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x08);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// There are no fields, so the list is left empty.
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		setPayloadObjects(_serialTypes);
	}
}
