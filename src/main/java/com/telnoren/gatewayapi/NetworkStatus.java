package com.telnoren.gatewayapi;

/**
 * There are only a small number of Zigbee network statuses available.
 * 
 */
public enum NetworkStatus {
	/**
	 * The gateway is currently not part of the network. There may be no nerworks in range or there is no connection to the gateway.
	 */
	NETWORK_DOWN,

	/**
	 * Declaration order fixes each constant's ordinal(), so inserting or reordering constants
	 * changes any stored or compared ordinals.
	 */
	NETWORK_UP,
	
	/**
	 * The gateway is in the process of associating to a zigbee network
	 */
	NETWORK_JOINING,
	
	NETWORK_FORMING,
	
	NETWORK_OPEN,

	/**
	 * The gateway does not know the status of the network. Should not happen.
	 */
    NETWORK_UNKNOWN,

	/**
	 * The gateway has executed the NETWORK_COMMAND_PERMIT_JOIN command successfully.
	 */
    NETWORK_COMMAND_SUCCEEDED,

	/**
	 * The gateway was unable to execute the NETWORK_COMMAND_PERMIT_JOIN command.
	 */
    NETWORK_COMMAND_FAILED
}
