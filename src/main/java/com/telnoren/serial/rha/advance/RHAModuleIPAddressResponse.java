package com.telnoren.serial.rha.advance;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.CharacterString;
import com.telnoren.serial.types.Enum8;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are iPv6AddressType then iPv6Address. The type is an Enum8 here, while the request class
 * holds it as a UInt8.
 */
public class RHAModuleIPAddressResponse extends ARHAFrame {
	private Enum8 iPv6AddressType = new Enum8();
	private CharacterString iPv6Address = new CharacterString();

	public RHAModuleIPAddressResponse() {
		super((byte) 0xAD, (byte) 0x83);
	}

	public RHAModuleIPAddressResponse(final byte aFrameSequence, byte[] aPayload) {
		super((byte) 0xAD, (byte) 0x83);
		setFrameSequence(aFrameSequence);
		// Cloned so later changes to the caller's array do not alter this frame.
		_payload = aPayload.clone();
		parse();
	}

	public RHAModuleIPAddressResponse(final byte aFrameSequence, final String[] aValues) {
		super((byte) 0xAD, (byte) 0x83);
		setFrameSequence(aFrameSequence);
		build(aValues);
	}

	public RHAModuleIPAddressResponse(final String[] aValues) {
		super((byte) 0xAD, (byte) 0x83);
		build(aValues);
	}

	@Override
	protected void updatePayloadObjects() {
		// Captures both field objects as they are now. Objects passed to the setters afterwards
		// reach this list only when this method runs again.
		final List<ASerialType> payloadObjs = new ArrayList<ASerialType>(2);
		payloadObjs.add(iPv6AddressType);
		payloadObjs.add(iPv6Address);
		setPayloadObjects(payloadObjs);
	}

	/**
	 * Accessor for the iPv6AddressType field
	 *
	 * @return Enum8 current value of the iPv6AddressType field
	 */
	public Enum8 getIPv6AddressType() {
		return iPv6AddressType;
	}

	/**
	 * Mutator for the iPv6AddressType field
	 *
	 * @param aIPv6AddressType
	 *            new Enum8 value to set
	 */
	public void setIPv6AddressType(final Enum8 aIPv6AddressType) {
		iPv6AddressType = aIPv6AddressType;
	}

	/**
	 * Accessor for the iPv6Address field
	 *
	 * @return CharacterString current value of the iPv6Address field
	 */
	public CharacterString getIPv6Address() {
		// Returns the live field object, so changing it changes this frame's address.
		return iPv6Address;
	}

	/**
	 * Mutator for the iPv6Address field
	 *
	 * @param aIPv6Address
	 *            new CharacterString value to set
	 */
	public void setIPv6Address(final CharacterString aIPv6Address) {
		iPv6Address = aIPv6Address;
	}
}
