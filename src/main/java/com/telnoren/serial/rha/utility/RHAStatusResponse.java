/*
 * Represents a frame whose payload is one StatusEnum. All four constructors pass the same two
 * constants to ARHAFrame. The byte-array form copies and parses a received payload, and the
 * String-array forms build from text fields. updatePayloadObjects gives the status object to
 * setPayloadObjects as the only payload entry.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.StatusEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Sent both ways: the result of a request, and the serial ACK, carrying the FSN of the frame it answers.
 */
public class RHAStatusResponse extends ARHAFrame {
	private StatusEnum status = new StatusEnum();

	public RHAStatusResponse() {
		super((byte) 0x55, (byte) 0x80);
	}

	public RHAStatusResponse(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0x80);
		setFrameSequence(vFrameSequenceNumber);
		// clone() copies the array, so later writes to the caller's buffer do not reach _payload.
		// A null vPayload throws NullPointerException here, before parse() runs.
		_payload = vPayload.clone();
		parse();
	}

	public RHAStatusResponse(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x80);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAStatusResponse(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x80);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		List<ASerialType> _serialTypes = new ArrayList<>(1);
		_serialTypes.add(status);
		setPayloadObjects(_serialTypes);
	}

	public StatusEnum getStatus() {
		return status;
	}

	public void setStatus(StatusEnum status) {
		this.status = status;
	}
}
