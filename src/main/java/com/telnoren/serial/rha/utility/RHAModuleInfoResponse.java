/*
 * Wraps one IEEE address as the payload of the frame with header pair 0x55/0x82. Constructors copy
 * and parse received bytes or build from field strings. updatePayloadObjects hands the address
 * object to ARHAFrame.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.IEEEAddress;

import java.util.ArrayList;
import java.util.List;

public class RHAModuleInfoResponse extends ARHAFrame {
	/**
	 * Created with the frame, so a new frame never lists null here.
	 */
	private IEEEAddress eUI64 = new IEEEAddress();

	public RHAModuleInfoResponse() {
		super((byte) 0x55, (byte) 0x82);
	}

	public RHAModuleInfoResponse(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0x82);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHAModuleInfoResponse(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x82);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAModuleInfoResponse(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x82);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		List<ASerialType> _serialTypes = new ArrayList<>(1);
		_serialTypes.add(eUI64);
		setPayloadObjects(_serialTypes);
	}

	/**
	 * Returns the stored object, not a copy.
	 */
	public IEEEAddress getEUI64() {
		return eUI64;
	}

	public void setEUI64(IEEEAddress eUI64) {
		this.eUI64 = eUI64;
	}
}
