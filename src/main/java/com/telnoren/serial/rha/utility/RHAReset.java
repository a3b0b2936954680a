/*
 * Represents the frame with header pair 0x55/0x00, which carries no payload fields. Constructors
 * set the header and an optional sequence number, and run parse on a copied array or build on
 * field strings.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHAReset extends ARHAFrame {
	public RHAReset() {
		super((byte) 0x55, (byte) 0x00);
	}

	public RHAReset(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0x00);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHAReset(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x00);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAReset(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x00);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// The list is empty because there are no payload objects.
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		setPayloadObjects(_serialTypes);
	}
}
