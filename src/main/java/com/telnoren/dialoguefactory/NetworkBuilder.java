/*
 * Declares the contract for building the network dialogues: scanning, status, forming, joining,
 * leaving, permit-join, steering and leave requests for listed nodes. Each abstract method takes
 * the MMBEventSupplier the dialogue runs against and a callback, listener or completion consumer.
 * Each returns a record object whose type matches that callback (NetworkScanRecord, NetworkRecord
 * or LeaveRequestRecord). Concrete subclasses supply the dialogue logic; this class fixes only the
 * signatures and a set of shared timeout values in milliseconds.
 */
package com.telnoren.dialoguefactory;

import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueBuilder;
import com.telnoren.dialogues.events.MMBEventSupplier;
import com.telnoren.serial.types.Bitmap32;
import com.telnoren.serial.types.ExtendedPanId;
import com.telnoren.serial.types.PanId;
import com.telnoren.serial.types.ScanDurationEnum;
import com.telnoren.serial.types.UInt8;

import java.beans.PropertyChangeListener;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Abstract, so only a concrete subclass of this DialogueBuilder can be instantiated, and it must
 * implement every builder method below.
 */
public abstract class NetworkBuilder extends DialogueBuilder
{
  /**
   * Timeouts are written as seconds times 1000, so 15 * 1000 gives 15000 ms; they are protected
   * and static so subclasses can share them without an instance.
   */
  protected static final int DEFAULT_NETWORK_RESPONSE_TIMEOUT_MS = 15 * 1000;
  protected static final int DEFAULT_NWK_SECURITY_RESPONSE_TIMEOUT_MS = 15 * 1000;
  protected static final int DEFAULT_NWK_INSTALL_CODE_TIMEOUT_MS = 15 * 1000;
  /**
   * The latency timeout is four times the others: 60 * 1000 = 60000 ms against 15000 ms.
   */
  protected static final int DEFAULT_LATENCY_RESPONSE_TIMEOUT_MS = 60 * 1000;

  /**
   * The Bitmap32 channel mask selects which channels are scanned, and the ScanDurationEnum sets
   * how long each scan lasts; the result comes back as a NetworkScanRecord rather than a
   * NetworkRecord.
   */
  public abstract NetworkScanRecord scanForNetworks(MMBEventSupplier eventSupplier,
                                                    Bitmap32 scanChannelMask,
                                                    ScanDurationEnum scanDuration,
                                                    DefaultRecordCallback<NetworkScanRecord> callback);

  /**
   * Takes nothing beyond the event supplier and callback, so the status it reports depends only on
   * the device behind that supplier.
   */
  public abstract NetworkRecord getNetworkStatus(MMBEventSupplier eventSupplier,
                                                 DefaultRecordCallback<NetworkRecord> callback);

  /**
   * This overload forms a network from a channel mask alone, with no PanId or ExtendedPanId given.
   */
  public abstract NetworkRecord formNetwork(MMBEventSupplier eventSupplier,
                                            Bitmap32 channelMask,
                                            DefaultRecordCallback<NetworkRecord> callback);

  /**
   * Unlike joinNetwork, this overload puts the callback before the PanId and ExtendedPanId, so
   * arguments must be passed in this order.
   */
  public abstract NetworkRecord formNetwork(MMBEventSupplier eventSupplier,
                                            Bitmap32 channelMask,
                                            DefaultRecordCallback<NetworkRecord> callback,
                                            PanId panId,
                                            ExtendedPanId extendedPanId);

  /**
   * Takes no channel mask or network identifiers at all, only the supplier and callback.
   */
  public abstract NetworkRecord formEZModeNetwork(MMBEventSupplier eventSupplier,
                                                  DefaultRecordCallback<NetworkRecord> callback);

  /**
   * Builder method for join network dialogue.
   *
   * @param channelMask    valid channel mask representing channels network may be local on.
   * @param panId          pan id for network we would like to find and join.
   */
  public abstract NetworkRecord joinNetwork(MMBEventSupplier eventSupplier,
                                            Bitmap32 channelMask,
                                            PanId panId,
                                            int nwkTimeout,
                                            DefaultRecordCallback<NetworkRecord> callback);

  /**
   * Builder method for leave network dialogue.
   */
  public abstract NetworkRecord leaveNetwork(MMBEventSupplier eventSupplier,
                                             DefaultRecordCallback<NetworkRecord> callback);

  /**
   * The duration is passed as a UInt8 wrapper rather than a plain int.
   */
  public abstract NetworkRecord openPermitJoin(MMBEventSupplier eventSupplier,
                                               UInt8 duration,
                                               DefaultRecordCallback<NetworkRecord> callback);

  /**
   * Like getNetworkStatus, this takes only the supplier and callback and returns a NetworkRecord.
   */
  public abstract NetworkRecord steerNetwork(MMBEventSupplier eventSupplier,
                                             DefaultRecordCallback<NetworkRecord> callback);

  /**
   * Build the network leave dialogue.
   *
   * @param ids A list of Eui64s or node Ids corresponding to Nodes required to leave the network
   * @return {@link LeaveRequestRecord}
   */
  public abstract LeaveRequestRecord networkLeave(MMBEventSupplier eventSupplier,
                                                  Stream<String> ids,
                                                  PropertyChangeListener changeListener,
                                                  Consumer<LeaveRequestRecord> onComplete);
}
