package com.telnoren.dialoguefactory;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusResponse;

/**
 * Record of a network dialogue. The network found is kept as the record's "NetworkInfo" property.
 */
public class NetworkRecord extends DefaultRecord<NetworkRecord>
{
  public NetworkRecord(String name, DefaultRecordCallback<NetworkRecord> callback)
  {
    super(name, callback);
  }

  public void setNetwork(RHANetworkStatusResponse response)
  {
    storeProperty(new NetworkInfo(response), this, "NetworkInfo");
  }

  /**
   * The network of the last status response, or a network not joined when none arrived.
   */
  public NetworkInfo getNetworkInfo()
  {
    return getProperty(NetworkInfo.class, this, "NetworkInfo").orElse(new NetworkInfo());
  }
}
