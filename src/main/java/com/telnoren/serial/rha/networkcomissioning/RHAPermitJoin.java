/*
 * Models the permit join frame, tagged 0x13/0x03, whose payload is a single UInt8 join duration;
 * the constructors parse a cloned byte payload or build from strings into that one field.
 */
package com.telnoren.serial.rha.networkcomissioning;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHAPermitJoin extends ARHAFrame {
	/**
	 * Created before any constructor body runs, so it is ready when parse() or build() fills it.
	 */
	private UInt8 joinDuration = new UInt8();

	public RHAPermitJoin() {
		super((byte) 0x13, (byte) 0x03);
	}

	public RHAPermitJoin(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x13, (byte) 0x03);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHAPermitJoin(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x03);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAPermitJoin(String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x03);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// One entry only.
		List<ASerialType> _serialTypes = new ArrayList<>(1);
		_serialTypes.add(joinDuration);
		setPayloadObjects(_serialTypes);
	}

	public UInt8 getJoinDuration() {
		return joinDuration;
	}

	public void setJoinDuration(UInt8 joinDuration) {
		this.joinDuration = joinDuration;
	}
}
