package com.telnoren.serial.rha.advance;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are parameterID then parameter, in the order they are added below. The parameter is
 * carried as raw octets and is not interpreted here.
 */
public class RHASetConfigurationParameterRequest extends ARHAFrame {
	private UInt16 parameterID = new UInt16();
	private OctetString parameter = new OctetString();

	public RHASetConfigurationParameterRequest() {
		super((byte) 0xAD, (byte) 0x01);
	}

	public RHASetConfigurationParameterRequest(final byte aFrameSequence, byte[] aPayload) {
		super((byte) 0xAD, (byte) 0x01);
		setFrameSequence(aFrameSequence);
		// Cloned so later changes to the caller's array do not alter this frame.
		_payload = aPayload.clone();
		parse();
	}

	public RHASetConfigurationParameterRequest(final byte aFrameSequence, final String[] aValues) {
		super((byte) 0xAD, (byte) 0x01);
		setFrameSequence(aFrameSequence);
		build(aValues);
	}

	public RHASetConfigurationParameterRequest(final String[] aValues) {
		super((byte) 0xAD, (byte) 0x01);
		build(aValues);
	}

	@Override
	protected void updatePayloadObjects() {
		// Captures the parameterID and parameter objects that exist now. Objects passed to the
		// setters later are not in this list until this method runs again.
		final List<ASerialType> payloadObjs = new ArrayList<ASerialType>(2);
		payloadObjs.add(parameterID);
		payloadObjs.add(parameter);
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
		parameterID = aParameterID;
	}

	/**
	 * Accessor for the parameter field
	 *
	 * @return OctetString current value of the parameter field
	 */
	public OctetString getParameter() {
		return parameter;
	}

	/**
	 * Mutator for the parameter field
	 *
	 * @param aParameter
	 *            new OctetString value to set
	 */
	public void setParameter(final OctetString aParameter) {
		// Stores the given object itself, not a copy.
		parameter = aParameter;
	}
}
