/*
 * Represents the frame with header pair 0x16/0x02, which carries no payload, while
 * RHATrustCenterSecurityPolicyResponse at 0x16/0x82 holds the two policy flags. Constructors set
 * the header and, where given input, copy and parse bytes or build from strings.
 */
package com.telnoren.serial.rha.securityconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHATrustCenterSecurityPolicyRequest extends ARHAFrame {
	public RHATrustCenterSecurityPolicyRequest() {
		super((byte) 0x16, (byte) 0x02);
	}

	public RHATrustCenterSecurityPolicyRequest(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x16, (byte) 0x02);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHATrustCenterSecurityPolicyRequest(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x16, (byte) 0x02);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHATrustCenterSecurityPolicyRequest(String[] vFrameStrings) {
		super((byte) 0x16, (byte) 0x02);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// The list is empty, since this frame has no fields of its own.
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		setPayloadObjects(_serialTypes);
	}
}
