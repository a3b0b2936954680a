/*
 * Pairs a device's IEEE address with an install code in the frame with header pair 0x16/0x00.
 * Copied bytes go through parse and field strings through build. updatePayloadObjects hands
 * ARHAFrame the two objects, address first.
 */
package com.telnoren.serial.rha.securityconfig;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.OctetString;

import java.util.ArrayList;
import java.util.List;

/**
 * The install code goes out in its length-prefixed form.
 */
public class RHAAddDeviceByInstallCode extends ARHAFrame {
	private IEEEAddress eUI64 = new IEEEAddress();
	/**
	 * The code sits in one OctetString object, and this class keeps no separate length field.
	 */
	private OctetString installCode = new OctetString();

	public RHAAddDeviceByInstallCode() {
		super((byte) 0x16, (byte) 0x00);
	}

	public RHAAddDeviceByInstallCode(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x16, (byte) 0x00);
		setFrameSequence(vFrameSequenceNumber);
		// Copies the array before parse, so the caller's buffer stays independent.
		_payload = vPayload.clone();
		parse();
	}

	public RHAAddDeviceByInstallCode(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x16, (byte) 0x00);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAAddDeviceByInstallCode(String[] vFrameStrings) {
		super((byte) 0x16, (byte) 0x00);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		List<ASerialType> _serialTypes = new ArrayList<>(2);
		_serialTypes.add(eUI64);
		_serialTypes.add(installCode);
		setPayloadObjects(_serialTypes);
	}

	public IEEEAddress getEUI64() {
		return eUI64;
	}

	public void setEUI64(IEEEAddress eUI64) {
		this.eUI64 = eUI64;
	}

	public OctetString getInstallCode() {
		return installCode;
	}

	public void setInstallCode(OctetString installCode) {
		this.installCode = installCode;
	}
}
