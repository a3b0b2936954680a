/*
 * Holds the fields of a ZDO response message: the sending node, a transaction sequence number, a
 * 16-bit command ID and a payload. Its nested builder accepts each field as a typed value or as a
 * hex string parsed through JSONUtils. Unlike the two sibling builders it has no defaults, so
 * createMessage throws unless all four fields were set. The resulting immutable value compares and
 * hashes on the inherited header plus those four fields.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.Objects;

/**
 * ZDOResponseMessage - Provides storage for fields associated with the ZDO_RESPONSE message
 *
 */
public class ZDOResponseMessage extends ZigBeeMessage{

  /**
   * Setters return void, so they cannot be chained.
   */
  public static class ZDOResponseMessageBuilder extends ZigBeeMessageBuilder<ZDOResponseMessage> {

    private NodeId sourceNodeID;
    private UInt8 transactionSequenceNumber;
    private UInt16 commandID;
    private OctetString payload;

    public ZDOResponseMessageBuilder() {
      this.sourceNodeID = null;
      this.transactionSequenceNumber = null;
      this.commandID = null;
      this.payload = null;
      setMessageType(MessageType.ZDO_RESPONSE);
    }

    /**
     * Parses and then delegates, so a null parse result is rejected by requireNonNull in the typed
     * overload.
     */
    public void setSourceNodeID(final String nodeIDHex) {
      setSourceNodeID(JSONUtils.parseNodeID(nodeIDHex));
    }

    public void setSourceNodeID(final NodeId sourceNodeID) {
      Objects.requireNonNull(sourceNodeID);
      this.sourceNodeID = sourceNodeID;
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
     * Checks run in the order source node, sequence number, command, payload, and the first
     * missing field names the exception. For example, with only a payload set the message is
     * Missing Source NodeID. Nothing is written back to the builder, so a failed call leaves it
     * unchanged for another attempt.
     */
    @Override
    protected ZDOResponseMessage createMessage() {
      if (sourceNodeID == null) {
        throw new IllegalStateException("Missing Source NodeID");
      }
      if (transactionSequenceNumber == null) {
        throw new IllegalStateException("Missing Transaction Sequence Number");
      }
      if (commandID == null) {
        throw new IllegalStateException("Missing CommandID");
      }
      if (payload == null) {
        throw new IllegalStateException("Missing Payload");
      }
      return new ZDOResponseMessage(gatewayAPIVersion,
                                    protocolName,
                                    protocolVersion,
                                    messageType,
                                    sourceNodeID,
                                    transactionSequenceNumber,
                                    commandID,
                                    payload);
    }
  }

  /**
   * Always non-null for builder-made instances, because createMessage requires all four fields.
   */
  private final NodeId sourceNodeID;
  private final UInt8 transactionSequenceNumber;
  private final UInt16 commandID;
  private final OctetString payload;

  protected ZDOResponseMessage(final String gatewayAPIVersion,
                                final String protocolName,
                                final int protocolVersion,
                                final MessageType messageType,
                                final NodeId sourceNodeID,
                                final UInt8 transactionSequenceNumber,
                                final UInt16 commandID,
                                final OctetString payload) {
    super(gatewayAPIVersion, protocolName, protocolVersion, messageType);
    this.sourceNodeID = sourceNodeID;
    this.transactionSequenceNumber = transactionSequenceNumber;
    this.commandID = commandID;
    this.payload = payload;
  }

  public NodeId getSourceNodeID() {
    return sourceNodeID;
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
   * Reads the fields directly rather than through the getters, which return the same values. Each
   * step is result = 199*result + h, so a superclass hash of 2 and a source hash of 3 give 401
   * after the first step.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    final int prime = 199;
    result = prime*result + sourceNodeID.hashCode();
    result = prime*result + transactionSequenceNumber.hashCode();
    result = prime*result + commandID.hashCode();
    result = prime*result + payload.hashCode();
    return result;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    // instanceof rejects null and admits subclasses; both checks come before the header comparison
    // in super.equals.
    if (!(o instanceof ZDOResponseMessage)) {
      return false;
    }

    if (!super.equals(o)) {
      return false;
    }

    final ZDOResponseMessage other = (ZDOResponseMessage)o;
    // Compares the same four fields that hashCode folds in, so equal messages hash alike.
    return getSourceNodeID().equals(other.getSourceNodeID())
           && getTransactionSequenceNumber().equals(other.getTransactionSequenceNumber())
           && getCommandID().equals(other.getCommandID())
           && getPayload().equals(other.getPayload());
  }
}
