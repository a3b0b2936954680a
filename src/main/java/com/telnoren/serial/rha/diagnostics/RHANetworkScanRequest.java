/*
 * Frame with headers 0x14 0x01 whose payload is a 32-bit channel mask followed by a scan duration.
 * It can be created empty and filled through the setters, decoded from received bytes, or built
 * from hex strings. In every case updatePayloadObjects fixes the order in which parse reads and
 * getBytes writes the two fields.
 */
package com.telnoren.serial.rha.diagnostics;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.Bitmap32;
import com.telnoren.serial.types.ScanDurationEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Answered by one RHANetworkScanResponse per network found, then one RHANetworkScanComplete.
 */
public class RHANetworkScanRequest extends ARHAFrame {
	/**
	 * A Bitmap32 always takes four payload bytes, so the scan duration starts at payload offset 4.
	 */
	private Bitmap32 channelMask = new Bitmap32();
	private ScanDurationEnum scanDuration = new ScanDurationEnum();

	public RHANetworkScanRequest() {
		super((byte) 0x14, (byte) 0x01);
	}

	public RHANetworkScanRequest(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x14, (byte) 0x01);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHANetworkScanRequest(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x14, (byte) 0x01);
		setFrameSequence(vFrameSequenceNumber);
		// build fills fields by position: the first string goes to the channel mask, the second to
		// the scan duration. With fewer strings, the later fields keep their initial values.
		build(vFrameStrings);
	}

	public RHANetworkScanRequest(String[] vFrameStrings) {
		super((byte) 0x14, (byte) 0x01);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		// Order matters: the mask must come first, because parse hands each field the bytes left
		// after the ones before it.
		List<ASerialType> _serialTypes = new ArrayList<>(2);
		_serialTypes.add(channelMask);
		_serialTypes.add(scanDuration);
		setPayloadObjects(_serialTypes);
	}

	public Bitmap32 getChannelMask() {
		return channelMask;
	}

	public void setChannelMask(Bitmap32 channelMask) {
		this.channelMask = channelMask;
	}

	public ScanDurationEnum getScanDuration() {
		return scanDuration;
	}

	public void setScanDuration(ScanDurationEnum scanDuration) {
		this.scanDuration = scanDuration;
	}
}
