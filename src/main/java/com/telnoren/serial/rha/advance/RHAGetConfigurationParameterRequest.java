/*
 * Models a frame carrying one UInt16 parameterID as its payload. The constructors either keep the
 * default value, parse it from a cloned byte array after setting the frame sequence, or build it
 * from string values. updatePayloadObjects registers parameterID as the frame's only field.
 */
package com.telnoren.serial.rha.advance;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt16;

import java.util.ArrayList;
import java.util.List;

public class RHAGetConfigurationParameterRequest extends ARHAFrame {
	/**
	 * Initialized after the super call but before the constructor body goes on, so parse and build
	 * always find an object here.
	 */
	private UInt16 parameterID = new UInt16();

	public RHAGetConfigurationParameterRequest() {
		super((byte) 0xAD, (byte) 0x00);
	}

	public RHAGetConfigurationParameterRequest(final byte aFrameSequence, byte[] aPayload) {
		super((byte) 0xAD, (byte) 0x00);
		setFrameSequence(aFrameSequence);
		// The array is cloned, so the caller can reuse it without affecting this frame; null
		// throws NullPointerException.
		_payload = aPayload.clone();
		parse();
	}

	public RHAGetConfigurationParameterRequest(final byte aFrameSequence, final String[] aValues) {
		super((byte) 0xAD, (byte) 0x00);
		setFrameSequence(aFrameSequence);
		build(aValues);
	}

	public RHAGetConfigurationParameterRequest(final String[] aValues) {
		super((byte) 0xAD, (byte) 0x00);
		build(aValues);
	}

	@Override
	protected void updatePayloadObjects() {
		final List<ASerialType> payloadObjs = new ArrayList<ASerialType>(1);
		// The field's own object is registered, not a copy.
		payloadObjs.add(parameterID);
		setPayloadObjects(payloadObjs);
	}

	/**
	 * Accessor for the parameterID field
	 *
	 * @return UInt16 current value of the parameterID field
	 */
	public UInt16 getParameterID() {
		return parameterID;
	}

	/**
	 * Mutator for the parameterID field
	 *
	 * @param aParameterID
	 *            new UInt16 value to set
	 */
	public void setParameterID(final UInt16 aParameterID) {
		// Only this field changes; a list made earlier by updatePayloadObjects keeps the old
		// parameterID object.
		parameterID = aParameterID;
	}
}
