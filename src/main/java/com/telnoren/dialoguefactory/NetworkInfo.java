package com.telnoren.dialoguefactory;

import com.telnoren.serial.rha.networkcomissioning.RHANetworkStatusResponse;
import com.telnoren.serial.types.NetworkStateEnum;

import java.util.Arrays;
import java.util.Objects;

/**
 * Network Info data structure
 * Used to store network information
 */

public class NetworkInfo{
  /**Protected Integers */
  protected int lQI;
  /**
   * The constructors set lQI and rSSI to -1 whenever no measured value is given, so -1 means
   * unknown rather than a reading.
   */
  protected int rSSI;

  /** Protected State Enum */
  protected NetworkStateEnum state;

  /** Public fixed fields */
  public final int channel;
  /**
   * final fixes only the array reference; the constructors store the caller's arrays without
   * copying, so their contents can still change.
   */
  public final byte[] networkID;
  public final boolean permittingJoin;
  public final byte[] extendedPanID;
  public final int permitJoinTime;

  /**
   * Constructor used by the network scan responses
   * populates the lQI and rSSI data
   * @param c
   * @param nID
   * @param lQI
   * @param rSSI
   * @param pJoin
   * @param epID
   * @param pJoinTime
   */
  public NetworkInfo(int c, byte[] nID, int lQI, int rSSI, boolean pJoin, byte[] epID, int pJoinTime)
  {
    this.channel = c;
    this.networkID = nID;
    this.lQI = lQI;
    this.rSSI = rSSI;
    this.permittingJoin = pJoin;
    this.extendedPanID = epID;
    this.permitJoinTime = pJoinTime;
  }

  /**
   * Constructor used by the Network Status Response
   * As we do not have lQI and rSSI rather than passing zero's we will set them to -1's
   * @param c
   * @param nID
   * @param state
   * @param pJoin
   * @param epID
   * @param pJoinTime
   */
  public NetworkInfo(int c, byte[] nID, NetworkStateEnum state, boolean pJoin, byte[] epID, int pJoinTime)
  {
    this.channel = c;
    this.networkID = nID;
    this.lQI = -1; //Setting below zero values to sentinel values
    this.rSSI = -1;
    this.state = state;
    this.permittingJoin = pJoin;
    this.extendedPanID = epID;
    this.permitJoinTime = pJoinTime;
  }

  /**
   * Default Constructor
   * Assume current network is not joined to a network
   */
  public NetworkInfo()
  {
    this.channel = 0;
    // 0xFFFF short PAN ID and an all-0xFF extended PAN ID are what this constructor uses for a
    // node not joined to a network.
    this.networkID = new byte[]{(byte) 0xFF, (byte) 0xFF};
    this.lQI = -1;
    this.rSSI = -1;
    this.state = new NetworkStateEnum();
    this.permittingJoin = false;
    this.extendedPanID = new byte[]{(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,
                                    (byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF};
    this.permitJoinTime = 0;
  }

  /**
   * rNSR must not be null; the extended PAN ID and permit join time come straight from the
   * response.
   */
  public NetworkInfo(RHANetworkStatusResponse rNSR)
  {
    Objects.requireNonNull(rNSR);

    this.channel = rNSR.getChannel().getValue();
    this.networkID = rNSR.getShortPANID().getValue();
    // permittingJoin is derived from the time, e.g. 30 gives true and 0 gives false.
    this.permittingJoin = rNSR.getPermitJoinTime().getValue() > 0;

    this.state = rNSR.getNetworkState();

    this.lQI = -1;
    this.rSSI = -1;
    this.extendedPanID = rNSR.getExtendedPANID().getValue();

    this.permitJoinTime = rNSR.getPermitJoinTime().getValue();
  }

  /**
   * Set the LQI
   * @param pLQI
   */
  public void setLQI(int pLQI) { this.lQI = pLQI; }

  /**
   * Get the LQI
   * @return
   */
  public int getLQI() {return this.lQI; }

  /**
   * Set the RSSI
   * @param pRSSI
   */
  public void setRSSI(int pRSSI){ this.rSSI = pRSSI; }

  /**
   * Get the RSSI
   * @return
   */
  public int getRSSI() { return this.rSSI; }

  /**
   * Set the Network State
   * @param pState
   */
  public void setNetworkState(NetworkStateEnum pState) { this.state = pState; }

  /**
   * Get the network state
   * @return
   */
  public NetworkStateEnum getNetworkState() { return this.state; }


  /**
   * Compares this network info with another network info
   * returns true if the channel and network ID match
   * @param info
   * @return
   */
  public boolean isMatch(NetworkInfo info){
    // Only channel and short network ID are compared, so entries with different extended PAN IDs
    // still match; a null info throws NullPointerException.
    if(this.channel == info.channel && Arrays.equals(this.networkID, info.networkID)){
      return true;
    }else{
      return false;
    }
  }
}
