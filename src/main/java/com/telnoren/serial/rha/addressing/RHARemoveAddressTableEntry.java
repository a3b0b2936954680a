/*
 * Models a frame whose single payload field is a UInt8 index. It can be created empty, parsed from
 * a sequence number and cloned bytes, or built from string values, and updatePayloadObjects
 * exposes that index to the base frame.
 */
package com.telnoren.serial.rha.addressing;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHARemoveAddressTableEntry extends ARHAFrame {
	/**
	 * Java runs this initializer after super returns and before parse or build in the constructor
	 * body, so index is never null there.
	 */
	private UInt8 index = new UInt8();

	public RHARemoveAddressTableEntry() {
		super((byte) 0x0A, (byte) 0x01);
	}

	public RHARemoveAddressTableEntry(final byte aFrameSequence, byte[] aPayload) {
		super((byte) 0x0A, (byte) 0x01);
		setFrameSequence(aFrameSequence);
		// A null payload throws NullPointerException; cloning stops the caller's later writes from
		// changing this frame.
		_payload = aPayload.clone();
		parse();
	}

	public RHARemoveAddressTableEntry(final byte aFrameSequence, final String[] aValues) {
		super((byte) 0x0A, (byte) 0x01);
		setFrameSequence(aFrameSequence);
		build(aValues);
	}

	public RHARemoveAddressTableEntry(final String[] aValues) {
		super((byte) 0x0A, (byte) 0x01);
		build(aValues);
	}

	@Override
	protected void updatePayloadObjects() {
		final List<ASerialType> payloadObjs = new ArrayList<ASerialType>(1);
		// The list holds the field's current object, not a copy.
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
		// Replacing the object here does not change a list an earlier updatePayloadObjects call
		// built; that list still refers to the previous index.
		index = aIndex;
	}
}
