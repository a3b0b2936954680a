/*
 * Represents the frame with header pair 0x55/0x02, which has no payload, while
 * RHAModuleInfoResponse at 0x55/0x82 carries the IEEE address. Constructors set the header and
 * copy and parse bytes or build from strings.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHAModuleInfoRequest extends ARHAFrame {
	public RHAModuleInfoRequest() {
		super((byte) 0x55, (byte) 0x02);
	}

	public RHAModuleInfoRequest(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0x02);
		setFrameSequence(vFrameSequenceNumber);
		// A received payload is still copied and parsed even though no fields are declared.
		_payload = vPayload.clone();
		parse();
	}

	public RHAModuleInfoRequest(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x02);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAModuleInfoRequest(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x02);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		setPayloadObjects(_serialTypes);
	}
}
