/*
 * Represents the frame with header pair 0x55/0x06, which carries no payload.
 * RHASerialACKConfigResponse at 0x55/0x86 and RHASerialACKConfigWrite at 0x55/0x07 each carry one
 * SerialAckConfigEnum. Constructors set the header and parse copied bytes or build from strings.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHASerialACKConfigRequest extends ARHAFrame {
	public RHASerialACKConfigRequest() {
		super((byte) 0x55, (byte) 0x06);
	}

	public RHASerialACKConfigRequest(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0x06);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHASerialACKConfigRequest(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x06);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHASerialACKConfigRequest(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x06);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// The list is empty since there are no fields.
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		setPayloadObjects(_serialTypes);
	}
}
