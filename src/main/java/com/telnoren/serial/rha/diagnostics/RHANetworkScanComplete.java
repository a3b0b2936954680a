/*
 * Frame with headers 0x14 0x82 whose only payload field is a scan status. It is decoded from
 * received bytes or built from one hex string. The single-element list from updatePayloadObjects
 * makes the encoded payload exactly the status field's bytes.
 */
package com.telnoren.serial.rha.diagnostics;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.ScanStatusEnum;

import java.util.ArrayList;
import java.util.List;

public class RHANetworkScanComplete extends ARHAFrame {
	/**
	 * This field holds every payload byte, so the LEN byte of an encoded frame equals this field's
	 * length.
	 */
	private ScanStatusEnum scanStatus = new ScanStatusEnum();

	public RHANetworkScanComplete() {
		super((byte) 0x14, (byte) 0x82);
	}

	public RHANetworkScanComplete(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x14, (byte) 0x82);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHANetworkScanComplete(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x14, (byte) 0x82);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHANetworkScanComplete(String[] vFrameStrings) {
		super((byte) 0x14, (byte) 0x82);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// Rebuilt on each call, so a status object set through setScanStatus is the one encoded
		// next time.
		List<ASerialType> _serialTypes = new ArrayList<>(1);
		_serialTypes.add(scanStatus);
		setPayloadObjects(_serialTypes);
	}

	public ScanStatusEnum getScanStatus() {
		return scanStatus;
	}

	public void setScanStatus(ScanStatusEnum scanStatus) {
		this.scanStatus = scanStatus;
	}
}
