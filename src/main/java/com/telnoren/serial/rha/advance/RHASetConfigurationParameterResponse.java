/*
 * Models a frame whose one payload field is a StatusEnum status. It can be created with a default
 * status, parsed from a sequence number and a cloned byte array, or built from string values.
 * updatePayloadObjects registers status as the only field.
 */
package com.telnoren.serial.rha.advance;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.StatusEnum;

import java.util.ArrayList;
import java.util.List;

public class RHASetConfigurationParameterResponse extends ARHAFrame {
	/**
	 * Initialized after super returns and before parse or build run in the constructor body, so
	 * status is set for them.
	 */
	private StatusEnum status = new StatusEnum();

	public RHASetConfigurationParameterResponse() {
		super((byte) 0xAD, (byte) 0x81);
	}

	public RHASetConfigurationParameterResponse(final byte aFrameSequence, byte[] aPayload) {
		super((byte) 0xAD, (byte) 0x81);
		setFrameSequence(aFrameSequence);
		// Cloning keeps the caller's later changes to the array out of this frame; null throws
		// NullPointerException.
		_payload = aPayload.clone();
		parse();
	}

	public RHASetConfigurationParameterResponse(final byte aFrameSequence, final String[] aValues) {
		super((byte) 0xAD, (byte) 0x81);
		setFrameSequence(aFrameSequence);
		build(aValues);
	}

	public RHASetConfigurationParameterResponse(final String[] aValues) {
		super((byte) 0xAD, (byte) 0x81);
		build(aValues);
	}

	@Override
	protected void updatePayloadObjects() {
		final List<ASerialType> payloadObjs = new ArrayList<ASerialType>(1);
		// The status object itself is registered, not a copy.
		payloadObjs.add(status);
		setPayloadObjects(payloadObjs);
	}

	/**
	 * Accessor for the status field
	 *
	 * @return StatusEnum current value of the status field
	 */
	public StatusEnum getStatus() {
		return status;
	}

	/**
	 * Mutator for the status field
	 *
	 * @param aStatus
	 *            new StatusEnum value to set
	 */
	public void setStatus(final StatusEnum aStatus) {
		// Only the field is replaced; a list built earlier by updatePayloadObjects still holds the
		// previous status object.
		status = aStatus;
	}
}
