package com.telnoren.dialoguefactory;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.serial.rha.diagnostics.RHANetworkScanResponse;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Network scan dialogue record.
 *
 */
public class NetworkScanRecord extends DefaultRecord<NetworkScanRecord>
{
  /** Default timeout of network scan, should be bigger than largest duration */
  public static final int SCAN_TIMEOUT = 5000;

  /**
   * Results are kept in arrival order, and a network reported twice appears twice.
   */
  public final Collection<NetworkInfo> scanResults = new LinkedList<>();

  protected DialogueEntry scanCompleteEntry;

  /**
   * Network scan record constructor.
   *
   * @param dialogueName name of dialogue.
   */
  public NetworkScanRecord(String dialogueName, DefaultRecordCallback<NetworkScanRecord> callback)
  {
    super(dialogueName, callback);
  }

  /**
   * Method used to add a network scan response from the radio into the record.
   *
   *
   * Method populates a {@link NetworkInfo} with the received response payload and adds it to a list within this dialogue record.
   *
   * @param networkScan response from module containing scanned network parameters.
   */
  public void addNetwork(RHANetworkScanResponse networkScan)
  {
    // Each response becomes one NetworkInfo that keeps the scan's LQI and RSSI.
    int channel = networkScan.getChannel().getValue();
    byte[] netID = networkScan.getShortPANID().getValue();//short id
    int lQI = networkScan.getLQI().getValue();
    int rSSI = networkScan.getRSSI().getValue();
    boolean pJoin = networkScan.getPermittingJoining().getValue();
    byte[] epID = networkScan.getExtendedPANID().getValue();
    int permitJoinTime = 0;

    //Is this network Permitting Joins? If so set this to 255 seconds
    //Else keep above as 0
    if(pJoin)
      permitJoinTime = 0xFF;

    //Create new NetworkInfo structure
    NetworkInfo nInfo = new NetworkInfo(channel, netID, lQI, rSSI, pJoin, epID, permitJoinTime);

    //Add into our scan results
    scanResults.add(nInfo);
  }

  /**
   * Resets the timeout of the scan period
   */
  public void resetTimeToScanCompleteTimeout()
  {
    // setScanCompleteEntry must have been called first, or this throws NullPointerException.
    scanCompleteEntry.setTime = true;
  }

  public boolean isScanComplete()
  {
    // The scan counts as complete once success is set to any value, whether it reports success or
    // failure.
    return scanCompleteEntry.success != null;
  }

  public void setScanCompleteEntry(DialogueEntry entry)
  {
    this.scanCompleteEntry = entry;
  }

}
