package com.telnoren.gatewayapi;

/**
 * Networkinformation conatins basic information about the network that the gateway is part of.
 * 
 */
public class NetworkInformation {

	public final NetworkStatus status;
	public final int channel;
	public final String id;
	public final String extendedPanId;
	public final int permitJoinTime;
	
	/**
	 * Values are stored as given without checks, so id and extendedPanId may be null.
	 */
	protected NetworkInformation(NetworkStatus status, int channel, String id, String extendedPanId, int permitJoinTime) {
		this.status = status;
		this.channel = channel;
		this.id = id;
		this.extendedPanId = extendedPanId;
		this.permitJoinTime = permitJoinTime;
	}

	/**
	 * Returns the gateway network status
	 *
	 * @return the gateway network status
	 */
	public NetworkStatus getNetworkStatus() {
		return status;
	}

	/**
	 * Gets the current Zigbee channel
	 *
	 * @return the current Zigbee channel
	 */
	public int getChannel() {
		return channel;
	}

	/**
	 * Gets the id of the network
	 *
	 * @return network ID
	 */
	public String getID() {
		return id;
	}

	/**
	 * Gets the extended PAN ID of the network
	 *
	 * @return extended PAN ID
	 */
	public String getExtendedPanID() {
		return extendedPanId;
	}

	/**
	 * Gets the time the gateway that has permitted to join the network.
	 *
	 * @return time the gateway that has permitted to join the network
	 */
	public int getPermitJoinTime() {
		return permitJoinTime;
	}


	/**
	 * Only status, channel and id are shown; extendedPanId and permitJoinTime are left out.
	 */
	public String toString() {
		return "[status=" + status + ", channel=" + channel + ", id=" + id + "]"; 
	}
}
