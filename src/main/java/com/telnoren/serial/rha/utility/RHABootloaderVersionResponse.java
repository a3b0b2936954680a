/*
 * Models a frame tagged by the byte pair 0x55, 0x05 given to the superclass, whose payload layout
 * is two UInt32 fields. updatePayloadObjects hands both field objects to the superclass, and the
 * getters and setters expose those same objects.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.UInt32;

import java.util.ArrayList;
import java.util.List;

public class RHABootloaderVersionResponse extends ARHAFrame {
	
	private UInt32 emberVersion = new UInt32();
	private UInt32 mMBVersion = new UInt32();
	
	// Constructor(s)
	public RHABootloaderVersionResponse() {
		super((byte) 0x55, (byte) 0x05);
	}

	public RHABootloaderVersionResponse(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0x05);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHABootloaderVersionResponse(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x05);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHABootloaderVersionResponse(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x05);
		build(vFrameStrings);
	}

	// Pay load build and parse
	@Override
	protected void updatePayloadObjects() {
		// Instantiate available frame layout elements
		List<ASerialType> _serialTypes = new ArrayList<>(2);
		// The list is handed to setPayloadObjects in this order, with emberVersion first and
		// mMBVersion second.
		_serialTypes.add(emberVersion);
		_serialTypes.add(mMBVersion);
		setPayloadObjects(_serialTypes);
	}

	/**
	 * @return the emberVersion
	 */
	public UInt32 getEmberVersion() {
		// The getter returns the live field object, not a copy, so changes made through it affect
		// this frame.
		return emberVersion;
	}

	/**
	 * @param emberVersion the emberVersion to set
	 */
	public void setEmberVersion(UInt32 emberVersion) {
		// The list built by updatePayloadObjects still refers to the previous object and holds the
		// new one only if that method runs again.
		this.emberVersion = emberVersion;
	}

	/**
	 * @return the mMBVersion
	 */
	public UInt32 getMMBVersion() {
		return mMBVersion;
	}

	/**
	 * @param mMBVersion the mMBVersion to set
	 */
	public void setMMBVersion(UInt32 mMBVersion) {
		this.mMBVersion = mMBVersion;
	}
}
