/*
 * Holds the fields of a ZCL unicast message as an immutable value and supplies a fluent builder
 * that collects them. Each field can be given either as a typed value or as a hex string that
 * JSONUtils parses. createMessage insists on the destination node, destination endpoint, cluster
 * and command, and fills every other unset field with a default. It then passes all of them,
 * together with the inherited header values, to the protected constructor. Equality and hashing
 * combine the superclass result with all eleven fields in the same order, so equal messages also
 * hash alike.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.Objects;

/**
 * ZCLUnicastMessage - Provides storage for fields associated with the ZCL_UNICAST message
 */
public class ZCLUnicastMessage extends ZigBeeMessage {

  /**
   * Builder whose setters each return this so calls can be chained; the message type is fixed in
   * the constructor, and the header values passed on by createMessage are fields inherited from
   * ZigBeeMessageBuilder.
   */
  public static class ZCLUnicastMessageBuilder extends ZigBeeMessageBuilder<ZCLUnicastMessage> {

    /**
     * All fields start null, which createMessage reads as not set: four of them make it throw, and
     * the other seven are replaced by defaults.
     */
    private NodeId      nodeID = null;
    private UInt8        endpointID = null;
    private UInt8        localEndpointID = null;
    private ClusterID     clusterID = null;
    private Bitmap8       responseOptions = null;
    private UInt8        encryptionLevel = null;
    private Bitmap8       frameControl = null;
    private UInt16       manufacturerCode = null;
    private UInt8        transactionNum = null;
    private UInt8        commandID = null;
    private OctetString   payload = null;

    public ZCLUnicastMessageBuilder() {
      // Fixing the type here means callers never set it; createMessage forwards the inherited
      // messageType unchanged.
      setMessageType(MessageType.ZCL_UNICAST);
    }

    public ZCLUnicastMessageBuilder setNodeID(final NodeId nodeID) {
      // Rejects null at once with a NullPointerException rather than leaving the problem to be
      // found when the message is built.
      Objects.requireNonNull(nodeID);
      this.nodeID = nodeID;
      return this;
    }

    public ZCLUnicastMessageBuilder setNodeID(final String nodeIDHex) {
      // This hex setter stores the parse result directly instead of going through the typed
      // overload, so a null result is not rejected here and would only surface as the Missing
      // Destination NodeID error in createMessage.
      this.nodeID = JSONUtils.parseNodeID(nodeIDHex);
      return this;
    }

    public ZCLUnicastMessageBuilder setEndpointID(final UInt8 endpointID) {
      Objects.requireNonNull(endpointID);
      this.endpointID = endpointID;
      return this;
    }

    public ZCLUnicastMessageBuilder setEndpointID(final String endpointIDHex) {
      // Like the node setter, this stores the parse result directly, so a null result shows up
      // later as Missing Destination EndpointID rather than a NullPointerException here.
      this.endpointID = JSONUtils.parseUInt8(endpointIDHex);
      return this;
    }

  /**
   * Optional; when this is never called, createMessage uses a local endpoint of 1.
   */
  public ZCLUnicastMessageBuilder setLocalEndpointID(final UInt8 endpointID) {
    Objects.requireNonNull(endpointID);
    this.localEndpointID = endpointID;
    return this;
  }

  public ZCLUnicastMessageBuilder setLocalEndpointID(final String endpointIDHex) {
    // Routing through the typed overload means a null parse result fails here with
    // NullPointerException; the remaining hex setters follow the same pattern.
    setLocalEndpointID(JSONUtils.parseUInt8(endpointIDHex));
    return this;
  }

    public ZCLUnicastMessageBuilder setClusterID(final String clusterIDHex) {
      setClusterID(JSONUtils.parseClusterID(clusterIDHex));
      return this;
    }

    public ZCLUnicastMessageBuilder setClusterID(final ClusterID clusterID) {
      Objects.requireNonNull(clusterID);
      this.clusterID = clusterID;
      return this;
    }

    public ZCLUnicastMessageBuilder setResponseOptions(final String responseOptionHex) {
      setResponseOptions(JSONUtils.parseBitmap8(responseOptionHex));
      return this;
    }

    /**
     * Optional; when left unset, createMessage substitutes a no-argument Bitmap8.
     */
    public ZCLUnicastMessageBuilder setResponseOptions(final Bitmap8 responseOptions) {
      Objects.requireNonNull(responseOptions);
      this.responseOptions = responseOptions;
      return this;
    }

    public ZCLUnicastMessageBuilder setEncryptionLevel(final String encryptionLevelHex) {
      setEncryptionLevel(JSONUtils.parseUInt8(encryptionLevelHex));
      return this;
    }

    public ZCLUnicastMessageBuilder setEncryptionLevel(final UInt8 encryptionLevel) {
      Objects.requireNonNull(encryptionLevel);
      this.encryptionLevel = encryptionLevel;
      return this;
    }

    public ZCLUnicastMessageBuilder setFrameControl(final String frameControlHex) {
      setFrameControl(JSONUtils.parseBitmap8(frameControlHex));
      return this;
    }

    public ZCLUnicastMessageBuilder setFrameControl(final Bitmap8 frameControl) {
      Objects.requireNonNull(frameControl);
      this.frameControl = frameControl;
      return this;
    }

    public ZCLUnicastMessageBuilder setManufacturerCode(final String manufacturerCodeHex) {
      setManufacturerCode(JSONUtils.parseUInt16(manufacturerCodeHex));
      return this;
    }

    public ZCLUnicastMessageBuilder setManufacturerCode(final UInt16 manufacturerCode) {
      Objects.requireNonNull(manufacturerCode);
      this.manufacturerCode = manufacturerCode;
      return this;
    }

    /**
     * The value lands in the field transactionNum, so the matching getter on the message is
     * getTransactionNum even though these setters say TransactionSequenceNumber.
     */
    public ZCLUnicastMessageBuilder setTransactionSequenceNumber(final String transactionSequenceNumberHex) {
      setTransactionSequenceNumber(JSONUtils.parseUInt8(transactionSequenceNumberHex));
      return this;
    }

    public ZCLUnicastMessageBuilder setTransactionSequenceNumber(final UInt8 transactionSequenceNumber) {
      Objects.requireNonNull(transactionSequenceNumber);
      transactionNum = transactionSequenceNumber;
      return this;
    }

    public ZCLUnicastMessageBuilder setCommandID(final String commandIDHex) {
      setCommandID(JSONUtils.parseUInt8(commandIDHex));
      return this;
    }

    public ZCLUnicastMessageBuilder setCommandID(final UInt8 commandID) {
      Objects.requireNonNull(commandID);
      this.commandID = commandID;
      return this;
    }

    public ZCLUnicastMessageBuilder setPayload(final String payloadHex) {
      setPayload(JSONUtils.parseOctetString(payloadHex));
      return this;
    }

    public ZCLUnicastMessageBuilder setPayload(final OctetString payload) {
      Objects.requireNonNull(payload);
      this.payload = payload;
      return this;
    }

    /**
     * Validates in a fixed order, so when several required fields are missing the error names the
     * first: node, endpoint, cluster, then command. For example, a builder with only cluster and
     * command set fails on the node ID. Defaults are written back into the builder's own fields,
     * so a later build from the same builder sees them as if they had been set.
     */
    @Override
    protected ZCLUnicastMessage createMessage() {
      if (nodeID == null) {
        throw new IllegalStateException("Missing Destination NodeID");
      }
      if (endpointID == null) {
        throw new IllegalStateException("Missing Destination EndpointID");
      }
      if (clusterID == null) {
        throw new IllegalStateException("Missing ClusterID");
      }
      if (commandID == null) {
        throw new IllegalStateException("Missing CommandID");
      }
      // Defaults are a local endpoint of 1, encryption level 0, manufacturer code 0 and
      // transaction number 0. Both bitmaps and the payload get no-argument instances.
      if (localEndpointID == null) {
        localEndpointID = new UInt8((short) 1);
      }
      if (responseOptions == null) {
        responseOptions = new Bitmap8();
      }
      if (encryptionLevel == null) {
        encryptionLevel = new UInt8((short) 0);
      }
      if (frameControl == null) {
        frameControl = new Bitmap8();
      }
      if (manufacturerCode == null) {
        manufacturerCode = new UInt16(0);
      }
      if (transactionNum == null) {
        transactionNum = new UInt8((short) 0);
      }
      if (payload == null) {
        payload = new OctetString();
      }
      // Header values come first, in the order the superclass constructor takes them, followed by
      // the eleven fields in declaration order; swapping two same-typed arguments would compile
      // but store values in the wrong fields.
      return new ZCLUnicastMessage(gatewayAPIVersion,
                                   protocolName,
                                   protocolVersion,
                                   messageType,
                                   nodeID,
                                   endpointID,
                                   localEndpointID,
                                   clusterID,
                                   responseOptions,
                                   encryptionLevel,
                                   frameControl,
                                   manufacturerCode,
                                   transactionNum,
                                   commandID,
                                   payload);
    }
  }
  /**
   * Final and set only by the constructor; for builder-made instances none is null, which hashCode
   * and equals rely on by calling methods on each getter result without checks.
   */
  private final NodeId nodeID;
  private final UInt8 endpointID;
  private final UInt8 localEndpointID;
  private final ClusterID clusterID;
  private final Bitmap8 responseOptions;
  private final UInt8 encryptionLevel;
  private final Bitmap8 frameControl;
  private final UInt16 manufacturerCode;
  private final UInt8 transactionNum;
  private final UInt8 commandID;
  private final OctetString payload;

  /**
   * Protected so that instances come from the builder or a subclass; arguments are stored as
   * given, without null checks.
   */
  protected ZCLUnicastMessage(final String gatewayAPIVersion,
                       final String protocolName,
                       final int protocolVersion,
                       final MessageType messageType,
                              final NodeId nodeId,
                              final UInt8 endpointID,
                              final UInt8 localEndpointID,
                              final ClusterID clusterID,
                              final Bitmap8 responseOptions,
                              final UInt8 encryptionLevel,
                              final Bitmap8 frameControl,
                              final UInt16 manufacturerCode,
                              final UInt8 transactionNum,
                              final UInt8 commandID,
                              final OctetString payload
                ) {
    super(gatewayAPIVersion,protocolName, protocolVersion, messageType);
    this.nodeID = nodeId;
    this.endpointID = endpointID;
    this.localEndpointID = localEndpointID;
    this.clusterID = clusterID;
    this.responseOptions = responseOptions;
    this.encryptionLevel = encryptionLevel;
    this.frameControl = frameControl;
    this.manufacturerCode = manufacturerCode;
    this.transactionNum = transactionNum;
    this.commandID = commandID;
    this.payload = payload;
  }

  public NodeId getNodeID() {
    return nodeID;
  }

  public UInt8 getEndpointID() {
    return endpointID;
  }

  public UInt8 getLocalEndpointID() {
    return localEndpointID;
  }

  public ClusterID getClusterID() {
    return clusterID;
  }

  public Bitmap8 getResponseOptions() {
    return responseOptions;
  }

  public UInt8 getEncryptionLevel() {
    return encryptionLevel;
  }

  public Bitmap8 getFrameControl() {
    return frameControl;
  }

  public UInt16 getManufacturerCode() {
    return manufacturerCode;
  }

  public UInt8 getTransactionNum() {
    return transactionNum;
  }

  public UInt8 getCommandID() {
    return commandID;
  }

  public OctetString getPayload() {
    return payload;
  }

  /**
   * Starts from the superclass hash and folds in each field as result = 37*result + h. For
   * example, with a superclass hash of 1 and first two field hashes of 2 and 3, the value after
   * those steps is 37*(37*1+2)+3 = 1446.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    final int prime = 37;
    result = prime*result + getNodeID().hashCode();
    result = prime*result + getEndpointID().hashCode();
    result = prime*result + getLocalEndpointID().hashCode();
    result = prime*result + getClusterID().hashCode();
    result = prime*result + getResponseOptions().hashCode();
    result = prime*result + getEncryptionLevel().hashCode();
    result = prime*result + getFrameControl().hashCode();
    result = prime*result + getManufacturerCode().hashCode();
    result = prime*result + getTransactionNum().hashCode();
    result = prime*result + getCommandID().hashCode();
    result = prime*result + getPayload().hashCode();
    return result;
  }

  @Override
  public boolean equals(final Object o) {
   if (o == this) {
     return true;
   }
   // instanceof is false for null, so no separate null check is needed, and it also admits
   // subclasses.
   if (!(o instanceof ZCLUnicastMessage)) {
     return false;
   }

   // Compares the shared header through ZigBeeMessage first, so the field comparisons are skipped
   // when the headers differ.
   if (!super.equals(o)) {
     return false;
   }

   final ZCLUnicastMessage other = (ZCLUnicastMessage)o;
   // Compares the same eleven fields that hashCode folds in, so messages that are equal here get
   // equal hash codes.
   return getNodeID().equals(other.getNodeID())
          && getEndpointID().equals(other.getEndpointID())
          && getLocalEndpointID().equals(other.getLocalEndpointID())
          && getClusterID().equals(other.getClusterID())
          && getResponseOptions().equals(other.getResponseOptions())
          && getEncryptionLevel().equals(other.getEncryptionLevel())
          && getFrameControl().equals(other.getFrameControl())
          && getManufacturerCode().equals(other.getManufacturerCode())
          && getTransactionNum().equals(other.getTransactionNum())
          && getCommandID().equals(other.getCommandID())
          && getPayload().equals(other.getPayload());

  }
}
