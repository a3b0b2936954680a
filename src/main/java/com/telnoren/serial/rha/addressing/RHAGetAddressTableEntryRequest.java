/*
 * Models a frame whose only payload field is a UInt8 index. The constructors leave it at its
 * default, parse it from a cloned raw payload after setting the sequence number, or build it from
 * string values. updatePayloadObjects gives the base frame the index object.
 */
package com.telnoren.serial.rha.addressing;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHAGetAddressTableEntryRequest extends ARHAFrame {
	/**
	 * Field initializers run after the super call and before the rest of the constructor body, so
	 * index already exists when parse or build runs.
	 */
	private UInt8 index = new UInt8();

	public RHAGetAddressTableEntryRequest() {
		super((byte) 0x0A, (byte) 0x02);
	}

	public RHAGetAddressTableEntryRequest(final byte aFrameSequence, byte[] aPayload) {
		super((byte) 0x0A, (byte) 0x02);
		setFrameSequence(aFrameSequence);
		// The clone detaches the frame from the caller's array; a null array throws
		// NullPointerException.
		_payload = aPayload.clone();
		parse();
	}

	public RHAGetAddressTableEntryRequest(final byte aFrameSequence, final String[] aValues) {
		super((byte) 0x0A, (byte) 0x02);
		setFrameSequence(aFrameSequence);
		build(aValues);
	}

	public RHAGetAddressTableEntryRequest(final String[] aValues) {
		super((byte) 0x0A, (byte) 0x02);
		build(aValues);
	}

	@Override
	protected void updatePayloadObjects() {
		final List<ASerialType> payloadObjs = new ArrayList<ASerialType>(1);
		// The index object itself is listed, not a copy.
		payloadObjs.add(index);
		setPayloadObjects(payloadObjs);
	}

	/**
	 * Accessor for the index field
	 *
	 * @return UInt8 current value of the index field
	 */
	public UInt8 getIndex() {
		return index;
	}

	/**
	 * Mutator for the index field
	 *
	 * @param aIndex
	 *            new UInt8 value to set
	 */
	public void setIndex(final UInt8 aIndex) {
		// This swaps the object; a list made by an earlier updatePayloadObjects call still holds
		// the old one.
		index = aIndex;
	}
}
