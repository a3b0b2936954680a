/*
 * Describes a network by channel and ID bytes, plus link quality, signal strength, state and
 * whether joining is open. Two networks count as the same when channel and ID bytes match.
 */
package com.telnoren.rapidconnectdevice;

import com.telnoren.serial.types.NetworkStateEnum;

import java.util.Arrays;

public class NetworkInfo
{
    public final int channel;

    public final byte[] networkID;

    public int lQI;

    public int rSSI;

    public NetworkStateEnum state;

    public final boolean permittingJoin;

    /**
     * Leaves state null, since only the link readings are given.
     */
    public NetworkInfo(final int channel, final byte[] networkID, final int lqi, final int rssi, final boolean permitJoin)
    {
        this.channel = channel;
        this.networkID = networkID;
        this.lQI = lqi;
        this.rSSI = rssi;
        this.permittingJoin = permitJoin;
    }

    /**
     * Link quality and signal strength are set to -1 because this form carries only status.
     */
    public NetworkInfo(final int channel, final byte[] networkID, final NetworkStateEnum state, final boolean permitJoin)
    {
        this.channel = channel;
        this.networkID = networkID;
        this.lQI = -1;
        this.rSSI = -1;
        this.state = state;
        this.permittingJoin = permitJoin;
    }

    public NetworkInfo()
    {
        this.channel = 0;
        this.networkID = new byte[] { -1, -1 };
        this.lQI = -1;
        this.rSSI = -1;
        this.state = new NetworkStateEnum();
        this.permittingJoin = false;
    }

    /**
     * Compares ID bytes by content, not by reference, and ignores readings, state and join flag. A
     * null argument throws.
     */
    public boolean isMatch(NetworkInfo network)
    {
        return this.channel == network.channel && Arrays.equals(this.networkID, network.networkID);
    }
}
