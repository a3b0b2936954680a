/*
 * Models a frame whose sole payload field is a UInt8 named iPv6AddressType. The frame can be left
 * at defaults, parsed from a sequence number and a cloned payload, or built from string values.
 * updatePayloadObjects passes that one field to the base frame.
 */
package com.telnoren.serial.rha.advance;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHAModuleIPAddressRequest extends ARHAFrame {
	/**
	 * This initializer runs after super and before the constructor body continues, so the field
	 * exists by the time parse or build is called.
	 */
	private UInt8 iPv6AddressType = new UInt8();

	public RHAModuleIPAddressRequest() {
		super((byte) 0xAD, (byte) 0x03);
	}

	public RHAModuleIPAddressRequest(final byte aFrameSequence, byte[] aPayload) {
		super((byte) 0xAD, (byte) 0x03);
		setFrameSequence(aFrameSequence);
		// Clone keeps the caller's array separate from this frame; a null array throws
		// NullPointerException.
		_payload = aPayload.clone();
		parse();
	}

	public RHAModuleIPAddressRequest(final byte aFrameSequence, final String[] aValues) {
		super((byte) 0xAD, (byte) 0x03);
		setFrameSequence(aFrameSequence);
		build(aValues);
	}

	public RHAModuleIPAddressRequest(final String[] aValues) {
		super((byte) 0xAD, (byte) 0x03);
		build(aValues);
	}

	@Override
	protected void updatePayloadObjects() {
		final List<ASerialType> payloadObjs = new ArrayList<ASerialType>(1);
		// The list gets the field's current object, not a copy of it.
		payloadObjs.add(iPv6AddressType);
		setPayloadObjects(payloadObjs);
	}

	/**
	 * Accessor for the iPv6AddressType field
	 *
	 * @return UInt8 current value of the iPv6AddressType field
	 */
	public UInt8 getIPv6AddressType() {
		return iPv6AddressType;
	}

	/**
	 * Mutator for the iPv6AddressType field
	 *
	 * @param aIPv6AddressType
	 *            new UInt8 value to set
	 */
	public void setIPv6AddressType(final UInt8 aIPv6AddressType) {
		// A list built by an earlier updatePayloadObjects call still holds the replaced object
		// after this assignment.
		iPv6AddressType = aIPv6AddressType;
	}
}
