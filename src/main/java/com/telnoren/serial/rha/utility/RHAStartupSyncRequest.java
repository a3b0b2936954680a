/*
 * Holds a running state followed by a configuration state, each its own enum type, as the payload
 * of the frame with header pair 0x55/0x09. Constructors copy and parse received bytes or build
 * from field strings. updatePayloadObjects hands both objects to ARHAFrame in that order.
 */
package com.telnoren.serial.rha.utility;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.ConfigurationStateEnum;
import com.telnoren.serial.types.RunningStateEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Sent by the module, not the host, although named a request; RHAStartupSyncComplete answers it.
 */
public class RHAStartupSyncRequest extends ARHAFrame {
	/**
	 * Both states start as default enum objects, so the list built in updatePayloadObjects holds
	 * two non-null entries for a new frame.
	 */
	private RunningStateEnum runningState = new RunningStateEnum();
	private ConfigurationStateEnum configurationState = new ConfigurationStateEnum();

	public RHAStartupSyncRequest() {
		super((byte) 0x55, (byte) 0x09);
	}

	public RHAStartupSyncRequest(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x55, (byte) 0x09);
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHAStartupSyncRequest(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x09);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAStartupSyncRequest(String[] vFrameStrings) {
		super((byte) 0x55, (byte) 0x09);
		build(vFrameStrings);
	}

	@Override
	protected void updatePayloadObjects() {
		List<ASerialType> _serialTypes = new ArrayList<>(2);
		// The running state comes first and the configuration state second, so swapping the adds
		// swaps their places in the list ARHAFrame gets.
		_serialTypes.add(runningState);
		_serialTypes.add(configurationState);
		setPayloadObjects(_serialTypes);
	}

	public RunningStateEnum getRunningState() {
		return runningState;
	}

	public void setRunningState(RunningStateEnum runningState) {
		this.runningState = runningState;
	}

	public ConfigurationStateEnum getConfigurationState() {
		return configurationState;
	}

	public void setConfigurationState(ConfigurationStateEnum configurationState) {
		this.configurationState = configurationState;
	}
}
