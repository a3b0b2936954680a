package com.telnoren.serial.rha.advance;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.StatusEnum;
import com.telnoren.serial.types.UInt16;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields are status, parameterID and parameter, in the order they are added below. The parameter
 * is kept as raw octets, and this class does not interpret it.
 */
public class RHAGetConfigurationParameterResponse extends ARHAFrame {
	private StatusEnum status = new StatusEnum();
	private UInt16 parameterID = new UInt16();
	private OctetString parameter = new OctetString();

	public RHAGetConfigurationParameterResponse() {
		super((byte) 0xAD, (byte) 0x80);
	}

	public RHAGetConfigurationParameterResponse(final byte aFrameSequence, byte[] aPayload) {
		super((byte) 0xAD, (byte) 0x80);
		setFrameSequence(aFrameSequence);
		// Cloned so later changes to the caller's array do not alter this frame.
		_payload = aPayload.clone();
		parse();
	}

	public RHAGetConfigurationParameterResponse(final byte aFrameSequence, final String[] aValues) {
		super((byte) 0xAD, (byte) 0x80);
		setFrameSequence(aFrameSequence);
		build(aValues);
	}

	public RHAGetConfigurationParameterResponse(final String[] aValues) {
		super((byte) 0xAD, (byte) 0x80);
		build(aValues);
	}

	@Override
	protected void updatePayloadObjects() {
		// Captures the three field objects that exist now. Objects passed to the setters later
		// reach this list only when this method runs again.
		final List<ASerialType> payloadObjs = new ArrayList<ASerialType>(3);
		payloadObjs.add(status);
		payloadObjs.add(parameterID);
		payloadObjs.add(parameter);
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
		status = aStatus;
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
		// Returns the live field object, so changing its contents changes this frame.
		return parameter;
	}

	/**
	 * Mutator for the parameter field
	 *
	 * @param aParameter
	 *            new OctetString value to set
	 */
	public void setParameter(final OctetString aParameter) {
		parameter = aParameter;
	}
}
