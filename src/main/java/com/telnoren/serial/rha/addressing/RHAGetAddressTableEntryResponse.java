package com.telnoren.serial.rha.addressing;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.CharacterString;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are index then address, in the order they are added below.
 */
public class RHAGetAddressTableEntryResponse extends ARHAFrame {
	private UInt8 index = new UInt8();
	private CharacterString address = new CharacterString();

	public RHAGetAddressTableEntryResponse() {
		super((byte) 0x0A, (byte) 0x82);
	}

	public RHAGetAddressTableEntryResponse(final byte aFrameSequence, byte[] aPayload) {
		super((byte) 0x0A, (byte) 0x82);
		setFrameSequence(aFrameSequence);
		// Cloned so later changes to the caller's array do not alter this frame.
		_payload = aPayload.clone();
		parse();
	}

	public RHAGetAddressTableEntryResponse(final byte aFrameSequence, final String[] aValues) {
		super((byte) 0x0A, (byte) 0x82);
		setFrameSequence(aFrameSequence);
		build(aValues);
	}

	public RHAGetAddressTableEntryResponse(final String[] aValues) {
		super((byte) 0x0A, (byte) 0x82);
		build(aValues);
	}

	@Override
	protected void updatePayloadObjects() {
		// Captures the index and address objects that exist now. Objects passed to the setters
		// afterwards reach this list only when this method runs again.
		final List<ASerialType> payloadObjs = new ArrayList<ASerialType>(2);
		payloadObjs.add(index);
		payloadObjs.add(address);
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
		index = aIndex;
	}

	/**
	 * Accessor for the address field
	 *
	 * @return CharacterString current value of the address field
	 */
	public CharacterString getAddress() {
		// Returns the live field object, so changing it changes this frame's address.
		return address;
	}

	/**
	 * Mutator for the address field
	 *
	 * @param aAddress
	 *            new CharacterString value to set
	 */
	public void setAddress(final CharacterString aAddress) {
		address = aAddress;
	}
}
