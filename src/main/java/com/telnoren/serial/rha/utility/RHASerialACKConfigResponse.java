/*
 * Wraps a single SerialAckConfigEnum as the payload of the frame with header pair 0x55/0x86, the
 * same one-field layout as RHASerialACKConfigWrite at 0x55/0x07. Constructors copy and parse
 * received bytes or build from field strings. updatePayloadObjects hands the value to ARHAFrame.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.SerialAckConfigEnum;

import java.util.ArrayList;
import java.util.List;

public class RHASerialACKConfigResponse extends ARHAFrame {
	/**
	 * Starts as a default SerialAckConfigEnum, so a newly made frame has a value to list.
	 */
	private SerialAckConfigEnum serialConfig = new SerialAckConfigEnum();

	public RHASerialACKConfigResponse() {
		super((byte) 0x55, (byte) 0x86);
	}

	public RHASerialACKConfigResponse(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0x86);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHASerialACKConfigResponse(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x86);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHASerialACKConfigResponse(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x86);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		List<ASerialType> _serialTypes = new ArrayList<>(1);
		_serialTypes.add(serialConfig);
		setPayloadObjects(_serialTypes);
	}

	/**
	 * Returns the stored object, so edits to it change this frame.
	 */
	public SerialAckConfigEnum getSerialConfig() {
		return serialConfig;
	}

	public void setSerialConfig(SerialAckConfigEnum serialConfig) {
		this.serialConfig = serialConfig;
	}
}
