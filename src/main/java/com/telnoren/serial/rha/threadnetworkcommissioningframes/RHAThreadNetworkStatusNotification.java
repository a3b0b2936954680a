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
 * Carries five payload fields; its layout matches RHAThreadNetworkStatusResponse and only the
 * second byte given to super differs.
 */
public class RHAThreadNetworkStatusNotification extends ARHAFrame {
	// //Variables
	private NetworkStateEnum networkState = new NetworkStateEnum();
	private DeviceRoleEnum deviceRole = new DeviceRoleEnum();
	private UInt8 channel = new UInt8();
	private PanId panID = new PanId();
	private ExtendedPanId extendedPanID = new ExtendedPanId();

	// Constructor(s)
	public RHAThreadNetworkStatusNotification() {
		super((byte) 0x81, (byte) 0x0A);
	}

	public RHAThreadNetworkStatusNotification(byte vFrameSequenceNumber, byte[] vPayload) {
		super((byte) 0x81, (byte) 0x0A);
		// Field initializers have already run by here, so setFrameSequence and parse see the five
		// default field objects, not null.
		setFrameSequence(vFrameSequenceNumber);
		_payload = vPayload.clone();
		parse();
	}

	public RHAThreadNetworkStatusNotification(byte vFrameSequenceNumber, String[] vFrameStrings) {
		super((byte) 0x81, (byte) 0x0A);
		setFrameSequence(vFrameSequenceNumber);
		build(vFrameStrings);
	}

	public RHAThreadNetworkStatusNotification(String[] vFrameStrings) {
		super((byte) 0x81, (byte) 0x0A);
		build(vFrameStrings);
	}

	// Pay load build and parse
	@Override
	protected void updatePayloadObjects() {
		// Instantiate available frame layout elements
		List<ASerialType> _serialTypes = new ArrayList<>(5);
		// The order here fixes each field's position in the list; changing it changes the sequence
		// setPayloadObjects receives.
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
		// Returns the live field object, not a copy; changing it changes this frame.
		return networkState;
	}

	/**
	 * @param networkState the networkState to set
	 */
	public void setNetworkState(NetworkStateEnum networkState) {
		// Replaces the object, but a list built earlier by updatePayloadObjects keeps the old one
		// until that method runs again. A null here goes into the next list.
		this.networkState = networkState;
	}

	/**
	 * @return the deviceRole
	 */
	public DeviceRoleEnum getDeviceRole() {
		return deviceRole;
	}

	/**
	 * @param deviceRole the deviceRole to set
	 */
	public void setDeviceRole(DeviceRoleEnum deviceRole) {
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
