/*
 * Wraps one ErrorRecord object as the payload of the frame with header pair 0x55/0xE0.
 * Constructors copy and parse received bytes or build from field strings. updatePayloadObjects
 * hands that single object to ARHAFrame.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.ErrorRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * An error the module reports on its own: error condition and sub-error.
 */
public class RHAError extends ARHAFrame {
	/**
	 * This is a single composite field, so any change to what an error carries belongs in
	 * ErrorRecord rather than here.
	 */
	private ErrorRecord errorRecord = new ErrorRecord();

	public RHAError() {
		super((byte) 0x55, (byte) 0xE0);
	}

	public RHAError(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0xE0);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHAError(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0xE0);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAError(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0xE0);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// There is one object, so the capacity of 1 fits the list exactly.
		List<ASerialType> _serialTypes = new ArrayList<>(1);
		_serialTypes.add(errorRecord);
		setPayloadObjects(_serialTypes);
	}

	public ErrorRecord getErrorRecord() {
		return errorRecord;
	}

	public void setErrorRecord(ErrorRecord errorRecord) {
		this.errorRecord = errorRecord;
	}
}
