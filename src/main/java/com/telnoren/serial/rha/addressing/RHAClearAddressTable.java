/*
 * Describes a serial frame with no payload fields, set up by passing two fixed bytes to ARHAFrame;
 * it can be made empty, from a sequence number and raw bytes, or from string values.
 */
package com.telnoren.serial.rha.addressing;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;

import java.util.ArrayList;
import java.util.List;

public class RHAClearAddressTable extends ARHAFrame {

	public RHAClearAddressTable() {
		super((byte) 0x0A, (byte) 0x03);
	}

	public RHAClearAddressTable(final byte aFrameSequence, byte[] aPayload) {
		super((byte) 0x0A, (byte) 0x03);
		setFrameSequence(aFrameSequence);
		// Cloning keeps later edits to the caller's array out of this frame; a null array throws
		// NullPointerException here.
		_payload = aPayload.clone();
		parse();
	}

	public RHAClearAddressTable(final byte aFrameSequence, final String[] aValues) {
		super((byte) 0x0A, (byte) 0x03);
		setFrameSequence(aFrameSequence);
		build(aValues);
	}

	public RHAClearAddressTable(final String[] aValues) {
		super((byte) 0x0A, (byte) 0x03);
		build(aValues);
	}

	@Override
	protected void updatePayloadObjects() {
		// The list is empty, so this frame registers no payload fields at all.
		final List<ASerialType> payloadObjs = new ArrayList<ASerialType>(0);
		setPayloadObjects(payloadObjs);
	}
}
