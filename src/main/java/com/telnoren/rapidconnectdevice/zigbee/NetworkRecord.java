/*
 * Record holding the network details from the latest status response. It starts with a default
 * NetworkInfo until setNetwork is called.
 */
package com.telnoren.rapidconnectdevice.zigbee;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.rapidconnectdevice.NetworkInfo;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusResponse;
import com.telnoren.serial.types.NetworkStateEnum;

public class NetworkRecord extends DefaultRecord
{
    public NetworkInfo networkInfo = new NetworkInfo();

    public NetworkRecord(String uuid, DefaultRecordCallback<NetworkRecord> callback)
    {
        super(uuid, callback);
    }

    public void setNetwork(RHANetworkStatusResponse networkStatus)
    {
        int channel = networkStatus.getChannel().getValue();
        byte[] networkID = networkStatus.getShortPANID().getValue();
        // Joining is treated as open whenever the permit-join time is positive, and zero means
        // closed.
        boolean permitJoin = networkStatus.getPermitJoinTime().getValue() > 0;
        NetworkStateEnum networkState = networkStatus.getNetworkState();
        // Replaces the whole object, so holders of the old NetworkInfo keep the previous values.
        // Link quality and signal become -1.
        this.networkInfo = new NetworkInfo(channel, networkID, networkState, permitJoin);
    }

}
