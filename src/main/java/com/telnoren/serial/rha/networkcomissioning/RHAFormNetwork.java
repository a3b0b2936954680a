/*
 * Models the form network frame, which every constructor tags with the byte pair 0x13/0x01. Its
 * payload is a channel mask, auto options, a short PAN ID and an extended PAN ID. The payload
 * constructor parses a copy of raw bytes and the string constructors build from text, both into
 * the field objects that updatePayloadObjects lists, and the setters replace those objects.
 */
package com.telnoren.serial.rha.networkcomissioning;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.Bitmap32;
import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ExtendedPanId;
import com.telnoren.serial.types.PanId;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto option bits 0 and 1: the module picks the short and the extended PAN ID itself.
 */
public class RHAFormNetwork extends ARHAFrame {
	/**
	 * Initialized after the super call returns and before any constructor body runs, so these
	 * objects exist when parse() or build() fills them.
	 */
	private Bitmap32 channelMask = new Bitmap32();
	private Bitmap8 autoOptions = new Bitmap8();
	private PanId shortPANID = new PanId();
	private ExtendedPanId extendedPANID = new ExtendedPanId();

	public RHAFormNetwork() {
		super((byte) 0x13, (byte) 0x01);
	}

	public RHAFormNetwork(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x13, (byte) 0x01);
		setFrameSequence(vFrameSequenceNumber);
		// Cloned so later writes to the caller's array cannot change the parsed frame; a null
		// array throws NullPointerException here.
		_payload = vPayload.clone();
		parse();
	}

	public RHAFormNetwork(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x01);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAFormNetwork(String[] vFrameStrings) {
		super((byte) 0x13, (byte) 0x01);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// Rebuilt from the current fields on every call, so an object set through a setter is
		// picked up.
		List<ASerialType> _serialTypes = new ArrayList<>(4);
		_serialTypes.add(channelMask);
		_serialTypes.add(autoOptions);
		_serialTypes.add(shortPANID);
		_serialTypes.add(extendedPANID);
		setPayloadObjects(_serialTypes);
	}

	public Bitmap32 getChannelMask() {
		return channelMask;
	}

	public void setChannelMask(Bitmap32 channelMask) {
		this.channelMask = channelMask;
	}

	public Bitmap8 getAutoOptions() {
		return autoOptions;
	}

	public void setAutoOptions(Bitmap8 autoOptions) {
		this.autoOptions = autoOptions;
	}

	public PanId getShortPANID() {
		return shortPANID;
	}

	public void setShortPANID(PanId shortPANID) {
		this.shortPANID = shortPANID;
	}

	public ExtendedPanId getExtendedPANID() {
		return extendedPANID;
	}

	public void setExtendedPANID(ExtendedPanId extendedPANID) {
		this.extendedPANID = extendedPANID;
	}
}
