package com.telnoren.serial.rha.threadnetworkcommissioningframes;

import com.telnoren.serial.rha.ARHAFrame;
import com.telnoren.serial.types.ASerialType;
import com.telnoren.serial.types.DeviceRoleEnum;
import com.telnoren.serial.types.ExtendedPanId;
import com.telnoren.serial.types.NetworkStateEnum;
import com.telnoren.serial.types.PanId;
import com.telnoren.serial.types.UInt8;

import java.util.ArrayList;
import java.util.List;

/**
 * Same five-field layout as RHAThreadNetworkStatusNotification; the two classes differ only in the
 * second byte passed to super.
 */
public class RHAThreadNetworkStatusResponse extends ARHAFrame {
	// //Variables
	private NetworkStateEnum networkState = new NetworkStateEnum();
	private DeviceRoleEnum deviceRole = new DeviceRoleEnum();
	private UInt8 channel = new UInt8();
	private PanId panID = new PanId();
	private ExtendedPanId extendedPanID = new ExtendedPanId();

	// Constructor(s)
	public RHAThreadNetworkStatusResponse() {
		super((byte) 0x81, (byte) 0x09);
	}

	public RHAThreadNetworkStatusResponse(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x81, (byte) 0x09);
		setFrameSequence(vFrameSequenceNumber);
		// Fields are already initialized here, so parse works on five default objects rather than
		// null.
		_payload = vPayload.clone();
		parse();
	}

	public RHAThreadNetworkStatusResponse(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x81, (byte) 0x09);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAThreadNetworkStatusResponse(String[] vFrameStrings) {
		super((byte) 0x81, (byte) 0x09);
		build(vFrameStrings);
	}

	// Pay load build and parse
	@Override
	protected void updatePayloadObjects() {
		// Instantiate available frame layout elements
		List<ASerialType> _serialTypes = new ArrayList<>(5);
		// The add order sets each field's index in the list; keep it in step with the Notification
		// class.
		_serialTypes.add(networkState);
		_serialTypes.add(deviceRole);
		_serialTypes.add(channel);
		_serialTypes.add(panID);
		_serialTypes.add(extendedPanID);
		setPayloadObjects(_serialTypes);
	}

	/**
	 * @return the networkState
	 */
	public NetworkStateEnum getNetworkState() {
		return networkState;
	}

	/**
	 * @param networkState the networkState to set
	 */
	public void setNetworkState(NetworkStateEnum networkState) {
		this.networkState = networkState;
	}

	/**
	 * @return the deviceRole
	 */
	public DeviceRoleEnum getDeviceRole() {
		// Hands out the field object itself; callers that mutate it change this frame.
		return deviceRole;
	}

	/**
	 * @param deviceRole the deviceRole to set
	 */
	public void setDeviceRole(DeviceRoleEnum deviceRole) {
		// A new object is left out of a list built earlier by updatePayloadObjects until that
		// method is called again; passing null stores null.
		this.deviceRole = deviceRole;
	}

	/**
	 * @return the channel
	 */
	public UInt8 getChannel() {
		return channel;
	}

	/**
	 * @param channel the channel to set
	 */
	public void setChannel(UInt8 channel) {
		this.channel = channel;
	}

	/**
	 * @return the panID
	 */
	public PanId getPanID() {
		return panID;
	}

	/**
	 * @param panID the panID to set
	 */
	public void setPanID(PanId panID) {
		this.panID = panID;
	}

	/**
	 * @return the extendedPanID
	 */
	public ExtendedPanId getExtendedPanID() {
		return extendedPanID;
	}

	/**
	 * @param extendedPanID the extendedPanID to set
	 */
	public void setExtendedPanID(ExtendedPanId extendedPanID) {
		this.extendedPanID = extendedPanID;
	}
}
