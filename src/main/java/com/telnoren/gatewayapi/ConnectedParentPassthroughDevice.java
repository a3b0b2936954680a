package com.telnoren.gatewayapi;

import com.telnoren.dialogues.events.MMBEventListener;
import com.telnoren.rapidconnectconnections.DeviceConnection;
import com.telnoren.rotarrandevicemodel.ConnectedParent;
import com.telnoren.serial.rha.ARHAFrame;

import java.util.Objects;

/**
 * Zigbee Passthrough pass through device. This will send and receive frames over the
 * connection of a connected parent. This passes frames as-is, and will not translate
 * the frame.
 */
class ConnectedParentPassthroughDevice implements ZigBeePassthroughDevice
{
  /**
   * Taken once from the parent in the constructor; later changes to the parent's connection are
   * not followed.
   */
  private final DeviceConnection connection;

  /**
   * Create a pass through device using the connected parent.
   * This device will send and receive frames over the connection
   * of the given ConnectedParent.
   *
   * @param connectedDevice the connected parent to send and receive frames over.
   */
  public ConnectedParentPassthroughDevice(ConnectedParent connectedDevice)
  {
    Objects.requireNonNull(connectedDevice);
    this.connection = connectedDevice.localDevice.connection;
  }

  /** Send a raw ARHA Frame to the connected device */
  @Override
  public byte sendFrame(ARHAFrame input)
  {
    Objects.requireNonNull(input);
    // Returns whatever byte the connection's sendMessage returns, unchanged.
    return this.connection.sendMessage(input);
  }

  /**
   * Adds a listener for Send ARHA Frame event
   *
   * @param listener  Event listener of type {@link MMBEventListener}.
   */
  @Override
  public void addSendARHAFrameListener(MMBEventListener listener)
  {
    Objects.requireNonNull(listener);
    // Registered only for ARHAFrame messages on the send side.
    this.connection.addSendMessageListener(ARHAFrame.class, listener);
  }

  /** Removes Send Frame Listeners from the connected device */
  @Override
  public void removeSendARHAFrameListener(MMBEventListener listener)
  {
    Objects.requireNonNull(listener);
    // Removal passes only the listener, without the ARHAFrame type used when adding it.
    this.connection.removeSendMessageListener(listener);
  }

  /**
   * Adds a listener for receiving messages of type {@link ARHAFrame}.
   *
   * @param listener Event listener of type {@link MMBEventListener}.
   */
  @Override
  public void addReceiveARHAFrameListener(MMBEventListener listener)
  {
    Objects.requireNonNull(listener);
    // Registered only for received ARHAFrame messages, so other message types never reach this
    // listener.
    this.connection.addReceiveMessageListener(ARHAFrame.class, listener);
  }

  /** Removes an ARHA Frame Listener from the Connected Device passed through */
  @Override
  public void removeReceiveARHAFrameListener(MMBEventListener listener)
  {
    Objects.requireNonNull(listener);
    this.connection.removeReceiveMessageListener(listener);
  }

}
