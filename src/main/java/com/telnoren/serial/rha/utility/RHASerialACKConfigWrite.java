/*
 * Wraps one SerialAckConfigEnum as the payload of the frame with header pair 0x55/0x07, the same
 * layout as RHASerialACKConfigResponse at 0x55/0x86. Constructors copy and parse received bytes or
 * build from field strings. updatePayloadObjects hands the value object to ARHAFrame.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.SerialAckConfigEnum;

import java.util.ArrayList;
import java.util.List;

public class RHASerialACKConfigWrite extends ARHAFrame {
	private SerialAckConfigEnum serialConfig = new SerialAckConfigEnum();

	public RHASerialACKConfigWrite() {
		super((byte) 0x55, (byte) 0x07);
	}

	public RHASerialACKConfigWrite(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0x07);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHASerialACKConfigWrite(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x07);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHASerialACKConfigWrite(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x07);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// There is one object, so the capacity of 1 fits exactly.
		List<ASerialType> _serialTypes = new ArrayList<>(1);
		_serialTypes.add(serialConfig);
		setPayloadObjects(_serialTypes);
	}

	public SerialAckConfigEnum getSerialConfig() {
		return serialConfig;
	}

	/**
	 * Replaces the stored object, and the new one is listed the next time updatePayloadObjects
	 * runs.
	 */
	public void setSerialConfig(SerialAckConfigEnum serialConfig) {
		this.serialConfig = serialConfig;
	}
}
