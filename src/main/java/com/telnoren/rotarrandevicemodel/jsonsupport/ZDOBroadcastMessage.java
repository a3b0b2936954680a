/*
 * Holds the fields of a ZDO broadcast message as an immutable value, built by a nested builder
 * that accepts each field as a typed value or as a hex string parsed through JSONUtils.
 * createMessage requires the broadcast address and the command ID, and defaults the radius,
 * response options, transaction sequence number and payload. It passes these, with the inherited
 * header values, to the protected constructor. The command ID is a 16-bit value here, while the
 * address, radius and sequence number are 8-bit. hashCode and equals cover the header plus all six
 * fields.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.Objects;

/**
 * ZDOBroadcastMessage - Provides storage for fields associated with the ZDO_BROADCAST message
 *
 */
public class ZDOBroadcastMessage extends ZigBeeMessage{

  /**
   * Setters return void, so unlike the ZCL unicast builder they cannot be chained; each must be a
   * separate statement on the builder.
   */
  public static class ZDOBroadcastMessageBuilder extends ZigBeeMessageBuilder<ZDOBroadcastMessage> {

    private UInt8 broadcastAddress;
    private UInt8 radius;
    private Bitmap8 responseOptions;
    private UInt8 transactionSequenceNumber;
    private UInt16 commandID;
    private OctetString payload;

    public ZDOBroadcastMessageBuilder() {
      // Explicit nulls mark every field as unset; createMessage tests each of them against null.
      this.broadcastAddress = null;
      this.radius = null;
      this.responseOptions = null;
      this.transactionSequenceNumber = null;
      this.commandID = null;
      this.payload = null;
      setMessageType(MessageType.ZDO_BROADCAST);
    }

    /**
     * Hex setters parse and then delegate to the typed overload, so a null parse result fails
     * there with NullPointerException.
     */
    public void setBroadcastAddress(final String broadcastAddressHex) {
      setBroadcastAddress(JSONUtils.parseUInt8(broadcastAddressHex));
    }

    public void setBroadcastAddress(final UInt8 broadcastAddress) {
      Objects.requireNonNull(broadcastAddress);
      this.broadcastAddress = broadcastAddress;
    }

    public void setRadius(final String radiusHex) {
      setRadius(JSONUtils.parseUInt8(radiusHex));
    }

    public void setRadius(final UInt8 radius) {
      Objects.requireNonNull(radius);
      this.radius = radius;
    }

    public void setResponseOptions(final String responseOptionsHex) {
      setResponseOptions(JSONUtils.parseBitmap8(responseOptionsHex));
    }

    /**
     * This typed setter has no requireNonNull, so null is accepted and createMessage later
     * replaces it with the default Bitmap8.
     */
    public void setResponseOptions(final Bitmap8 responseOptions) {
      this.responseOptions = responseOptions;
    }

    public void setTransactionSequenceNumber(final String transactionSequenceNumberHex) {
      setTransactionSequenceNumber(JSONUtils.parseUInt8(transactionSequenceNumberHex));
    }

    public void setTransactionSequenceNumber(final UInt8 transactionSequenceNumber) {
      Objects.requireNonNull(transactionSequenceNumber);
      this.transactionSequenceNumber = transactionSequenceNumber;
    }

    public void setCommandID(final String commandIDHex) {
      setCommandID(JSONUtils.parseUInt16(commandIDHex));
    }

    public void setCommandID(final UInt16 commandID) {
      Objects.requireNonNull(commandID);
      this.commandID = commandID;
    }

    public void setPayload(final String payloadHex) {
      setPayload(JSONUtils.parseOctetString(payloadHex));
    }

    public void setPayload(final OctetString payload) {
      Objects.requireNonNull(payload);
      this.payload = payload;
    }

    /**
     * The address is checked before the command ID, so if both are missing the error names the
     * address. Defaults are stored back into the builder fields before the message is made: a
     * radius of 0, a no-argument Bitmap8, a no-argument UInt8 for the sequence number, and a
     * no-argument OctetString.
     */
    @Override
    protected ZDOBroadcastMessage createMessage() {
      if (broadcastAddress == null) {
        throw new IllegalStateException("Missing Broadcast Address");
      }
      if (commandID == null) {
        throw new IllegalStateException("Missing CommandID");
      }
      if (radius == null) {
        radius = new UInt8((short)0);
      }
      if (responseOptions == null) {
        responseOptions = new Bitmap8();
      }
      if (transactionSequenceNumber == null) {
        transactionSequenceNumber = new UInt8();
      }
      if (payload == null) {
        payload = new OctetString();
      }
      // Argument order must match the constructor: header values, then address, radius, options,
      // sequence number, command and payload.
      return new ZDOBroadcastMessage(gatewayAPIVersion,
                                     protocolName,
                                     protocolVersion,
                                     messageType,
                                     broadcastAddress,
                                     radius,
                                     responseOptions,
                                     transactionSequenceNumber,
                                     commandID,
                                     payload);
    }
  }


  /**
   * Non-null for builder-made instances, since createMessage either requires or defaults every
   * field; hashCode and equals depend on that.
   */
  private final UInt8 broadcastAddress;
  private final UInt8 radius;
  private final Bitmap8 responseOptions;
  private final UInt8 transactionSequenceNumber;
  private final UInt16 commandID;
  private final OctetString payload;

  protected ZDOBroadcastMessage(final String gatewayAPIVersion,
                                final String protocolName,
                                final int protocolVersion,
                                final MessageType messageType,
                                final UInt8 broadcastAddress,
                                final UInt8 radius,
                                final Bitmap8 responseOptions,
                                final UInt8 transactionSequenceNumber,
                                final UInt16 commandID,
                                final OctetString payload) {
    super(gatewayAPIVersion, protocolName, protocolVersion, messageType);
    this.broadcastAddress = broadcastAddress;
    this.radius = radius;
    this.responseOptions = responseOptions;
    this.transactionSequenceNumber = transactionSequenceNumber;
    this.commandID = commandID;
    this.payload = payload;
  }

  public UInt8 getBroadcastAddress() {
    return broadcastAddress;
  }

  public UInt8 getRadius() {
    return radius;
  }

  public Bitmap8 getResponseOptions() {
    return responseOptions;
  }

  public UInt8 getTransactionSequenceNumber() {
    return transactionSequenceNumber;
  }

  public UInt16 getCommandID() {
    return commandID;
  }

  public OctetString getPayload() {
    return payload;
  }

  /**
   * Uses the same fold as the other messages but with prime 191: result = 191*result + h for each
   * field in declaration order. For example, a superclass hash of 0 and an address hash of 5 give
   * 5 after the first step.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    final int prime = 191;
    result = prime*result + getBroadcastAddress().hashCode();
    result = prime*result + getRadius().hashCode();
    result = prime*result + getResponseOptions().hashCode();
    result = prime*result + getTransactionSequenceNumber().hashCode();
    result = prime*result + getCommandID().hashCode();
    result = prime*result + getPayload().hashCode();
    return result;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    // instanceof rejects null and admits subclasses.
    if (!(o instanceof ZDOBroadcastMessage)) {
      return false;
    }

    // The header comparison in ZigBeeMessage runs before any of the six field comparisons.
    if (!super.equals(o)) {
      return false;
    }

    final ZDOBroadcastMessage other = (ZDOBroadcastMessage)o;
    return getBroadcastAddress().equals(other.getBroadcastAddress())
           && getRadius().equals(other.getRadius())
           && getResponseOptions().equals(other.getResponseOptions())
           && getTransactionSequenceNumber().equals(other.getTransactionSequenceNumber())
           && getCommandID().equals(other.getCommandID())
           && getPayload().equals(other.getPayload());
  }
}
