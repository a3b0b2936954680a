/*
 * Frame with headers 0x14 0x81 describing one network found by a scan: channel, short PAN ID,
 * extended PAN ID, join permission, LQI and RSSI, in that wire order. It is decoded from received
 * bytes or built from hex strings. updatePayloadObjects gives ARHAFrame the six fields in that
 * order for parse, build and getBytes.
 */
package com.telnoren.serial.rha.diagnostics;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.Boolean;
import com.telnoren.serial.types.ExtendedPanId;
import com.telnoren.serial.types.Int8;
import com.telnoren.serial.types.PanId;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

public class RHANetworkScanResponse extends ARHAFrame {
	private UInt8 channel = new UInt8();
	private PanId shortPANID = new PanId();
	private ExtendedPanId extendedPANID = new ExtendedPanId();
	/**
	 * This is the protocol's own Boolean type; its explicit import shadows java.lang.Boolean
	 * throughout this file.
	 */
	private Boolean permittingJoining = new Boolean();
	private UInt8 lQI = new UInt8();
	/**
	 * Int8, unlike lQI's UInt8, so the decoded value can be negative.
	 */
	private Int8 rSSI = new Int8();

	public RHANetworkScanResponse() {
		super((byte) 0x14, (byte) 0x81);
	}

	public RHANetworkScanResponse(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x14, (byte) 0x81);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	/**
	 * Each string fills one field in the order of updatePayloadObjects, so index 2 is the extended
	 * PAN ID.
	 */
	public RHANetworkScanResponse(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x14, (byte) 0x81);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHANetworkScanResponse(String[] vFrameStrings) {
		super((byte) 0x14, (byte) 0x81);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// Wire order: any change here shifts the offsets of every later field in both decoding and
		// encoding.
		List<ASerialType> _serialTypes = new ArrayList<>(6);
		_serialTypes.add(channel);
		_serialTypes.add(shortPANID);
		_serialTypes.add(extendedPANID);
		_serialTypes.add(permittingJoining);
		_serialTypes.add(lQI);
		_serialTypes.add(rSSI);
		setPayloadObjects(_serialTypes);
	}

	public UInt8 getChannel() {
		return channel;
	}

	public void setChannel(UInt8 channel) {
		this.channel = channel;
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

	public Boolean getPermittingJoining() {
		return permittingJoining;
	}

	public void setPermittingJoining(Boolean permittingJoining) {
		this.permittingJoining = permittingJoining;
	}

	public UInt8 getLQI() {
		return lQI;
	}

	public void setLQI(UInt8 lQI) {
		this.lQI = lQI;
	}

	/**
	 * Returns the live field object, so changing its bytes changes what the next getBytes encodes.
	 */
	public Int8 getRSSI() {
		return rSSI;
	}

	public void setRSSI(Int8 rSSI) {
		this.rSSI = rSSI;
	}
}
