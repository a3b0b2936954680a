/*
 * Represents the frame with header pair 0x16/0x01, which has no payload fields. Its four
 * constructors set that header. The byte form still copies and parses what it is given, and the
 * string forms still call build.
 */
package com.telnoren.serial.rha.securityconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHAClearTrustCenterInstallCodes extends ARHAFrame {
	public RHAClearTrustCenterInstallCodes() {
		super((byte) 0x16, (byte) 0x01);
	}

	public RHAClearTrustCenterInstallCodes(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x16, (byte) 0x01);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHAClearTrustCenterInstallCodes(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x16, (byte) 0x01);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAClearTrustCenterInstallCodes(String[] vFrameStrings) {
		super((byte) 0x16, (byte) 0x01);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// Stays empty because there are no payload objects to list.
		List<ASerialType> _serialTypes = new ArrayList<>(0);
		setPayloadObjects(_serialTypes);
	}
}
