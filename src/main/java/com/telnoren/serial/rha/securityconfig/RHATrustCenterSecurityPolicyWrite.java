/*
 * Carries the same two policy flags, in the same order, as RHATrustCenterSecurityPolicyResponse at
 * 0x16/0x82, here under header pair 0x16/0x03. Constructors copy and parse received bytes or build
 * from field strings. updatePayloadObjects supplies both flag objects to ARHAFrame.
 */
package com.telnoren.serial.rha.securityconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.Boolean;

import java.util.ArrayList;
import java.util.List;

public class RHATrustCenterSecurityPolicyWrite extends ARHAFrame {
	/**
	 * The single-type import of com.telnoren.serial.types.Boolean hides java.lang.Boolean here, so
	 * using java.lang.Boolean would need its full name.
	 */
	private Boolean requireJoinByInstallCode = new Boolean();
	private Boolean requireKeyExchange = new Boolean();

	public RHATrustCenterSecurityPolicyWrite() {
		super((byte) 0x16, (byte) 0x03);
	}

	public RHATrustCenterSecurityPolicyWrite(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x16, (byte) 0x03);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHATrustCenterSecurityPolicyWrite(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x16, (byte) 0x03);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHATrustCenterSecurityPolicyWrite(String[] vFrameStrings) {
		super((byte) 0x16, (byte) 0x03);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// Keep this order in step with the response class, which lists the same two flags the same
		// way.
		List<ASerialType> _serialTypes = new ArrayList<>(2);
		_serialTypes.add(requireJoinByInstallCode);
		_serialTypes.add(requireKeyExchange);
		setPayloadObjects(_serialTypes);
	}

	public Boolean getRequireJoinByInstallCode() {
		return requireJoinByInstallCode;
	}

	public void setRequireJoinByInstallCode(Boolean requireJoinByInstallCode) {
		this.requireJoinByInstallCode = requireJoinByInstallCode;
	}

	public Boolean getRequireKeyExchange() {
		return requireKeyExchange;
	}

	public void setRequireKeyExchange(Boolean requireKeyExchange) {
		this.requireKeyExchange = requireKeyExchange;
	}
}
