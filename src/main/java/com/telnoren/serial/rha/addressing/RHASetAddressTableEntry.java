package com.telnoren.serial.rha.addressing;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.CharacterString;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are tableIndex then address, in the order they are added below.
 */
public class RHASetAddressTableEntry extends ARHAFrame {
	private UInt8 tableIndex = new UInt8();
	private CharacterString address = new CharacterString();

	public RHASetAddressTableEntry() {
		super((byte) 0x0A, (byte) 0x00);
	}

	public RHASetAddressTableEntry(final byte aFrameSequence, byte[] aPayload) {
		super((byte) 0x0A, (byte) 0x00);
		setFrameSequence(aFrameSequence);
		// Cloned so later changes to the caller's array do not alter this frame.
		_payload = aPayload.clone();
		parse();
	}

	public RHASetAddressTableEntry(final byte aFrameSequence, final String[] aValues) {
		super((byte) 0x0A, (byte) 0x00);
		setFrameSequence(aFrameSequence);
		build(aValues);
	}

	public RHASetAddressTableEntry(final String[] aValues) {
		super((byte) 0x0A, (byte) 0x00);
		build(aValues);
	}

	@Override
	protected void updatePayloadObjects() {
		// Captures the current tableIndex and address objects. Objects set afterwards are not in
		// this list until this method runs again.
		final List<ASerialType> payloadObjs = new ArrayList<ASerialType>(2);
		payloadObjs.add(tableIndex);
		payloadObjs.add(address);
		setPayloadObjects(payloadObjs);
	}

	/**
	 * Accessor for the tableIndex field
	 *
	 * @return UInt8 current value of the tableIndex field
	 */
	public UInt8 getTableIndex() {
		return tableIndex;
	}

	/**
	 * Mutator for the tableIndex field
	 *
	 * @param aTableIndex
	 *            new UInt8 value to set
	 */
	public void setTableIndex(final UInt8 aTableIndex) {
		// Stores the given object itself, not a copy.
		tableIndex = aTableIndex;
	}

	/**
	 * Accessor for the address field
	 *
	 * @return CharacterString current value of the address field
	 */
	public CharacterString getAddress() {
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
