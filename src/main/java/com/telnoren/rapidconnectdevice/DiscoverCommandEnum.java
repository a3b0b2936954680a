package com.telnoren.rapidconnectdevice;

/**
 * The two kinds of ZCL command discovery: the commands a cluster generates and those it receives.
 */
public enum DiscoverCommandEnum {
    COMMANDS_GENERATED,
    COMMANDS_RECEIVED
}
