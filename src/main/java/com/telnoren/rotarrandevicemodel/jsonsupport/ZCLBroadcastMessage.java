/*
 * Represents one ZCL broadcast as an immutable message whose eleven fields are set once by the
 * constructor and exposed through getters. Instances come from ZCLBroadcastMessageBuilder, whose
 * setters take either typed values or hex text parsed by JSONUtils. Its createMessage rejects
 * missing required fields, fills defaults for the rest, and widens the one-byte broadcast address
 * into a two-byte NodeId. equals and hashCode cover only these eleven fields, not the version,
 * protocol or message type held by ZigBeeMessage.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.telnoren.serial.types.Bitmap8;
import com.telnoren.serial.types.ClusterID;
import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.OctetString;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt8;

import java.util.Objects;

public class ZCLBroadcastMessage extends ZigBeeMessage {
   /**
    * This field is two bytes wide, unlike the one-byte broadcast address the builder keeps;
    * createMessage does the widening.
    */
   private final NodeId broadcastAddress;
   private final UInt8 endpointID;
   private final UInt8 localEndpointID;
   private final ClusterID clusterID;
   private final UInt8 radius;
   private final Bitmap8 responseOptions;
   private final Bitmap8 frameControl;
   private final UInt16 manufacturerCode;
   private final UInt8 transactionSequenceNumber;
   private final UInt8 commandID;
   private final OctetString payload;

   /**
    * The constructor is protected and does no null checks, so non-null fields depend on going
    * through the builder, where createMessage either requires or defaults every field before
    * calling here.
    */
   protected ZCLBroadcastMessage(String gatewayAPIVersion, String protocolName, int protocolVersion,
         MessageType messageType, NodeId broadcastAddress, UInt8 endpointID, UInt8 localEndpointID,
         ClusterID clusterID, UInt8 radius, Bitmap8 responseOptions, Bitmap8 frameControl, UInt16 manufacturerCode,
         UInt8 transactionSequenceNumber, UInt8 commandID, OctetString payload) {
      // The four leading arguments belong to ZigBeeMessage and are passed up unchanged.
      super(gatewayAPIVersion, protocolName, protocolVersion, messageType);

      this.broadcastAddress = broadcastAddress;
      this.endpointID = endpointID;
      this.localEndpointID = localEndpointID;
      this.clusterID = clusterID;
      this.radius = radius;
      this.responseOptions = responseOptions;
      this.frameControl = frameControl;
      this.manufacturerCode = manufacturerCode;
      this.transactionSequenceNumber = transactionSequenceNumber;
      this.commandID = commandID;
      this.payload = payload;
   }
   
   public NodeId getBroadcastAddress() {
      return broadcastAddress;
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

   public UInt8 getRadius() {
      return radius;
   }

   public Bitmap8 getResponseOptions() {
      return responseOptions;
   }

   public Bitmap8 getFrameControl() {
      return frameControl;
   }

   public UInt16 getManufacturerCode() {
      return manufacturerCode;
   }

   public UInt8 getTransactionSequenceNumber() {
      return transactionSequenceNumber;
   }

   public UInt8 getCommandID() {
      return commandID;
   }

   public OctetString getPayload() {
      return payload;
   }

   @Override
   public int hashCode() {
      // The hash starts from a fixed seed, then folds in each field compared by equals in a fixed
      // order with multiplier 11.
      int result = 1;

      int prime = 11;
      // As in equals, each getter must return non-null here. Int multiplication wraps on overflow,
      // which only changes the hash value. Using the same fields as equals gives equal messages
      // equal hashes.
      result = prime * result + getBroadcastAddress().hashCode();
      result = prime * result + getEndpointID().hashCode();
      result = prime * result + getLocalEndpointID().hashCode();
      result = prime * result + getClusterID().hashCode();
      result = prime * result + getRadius().hashCode();
      result = prime * result + getResponseOptions().hashCode();
      result = prime * result + getFrameControl().hashCode();
      result = prime * result + getManufacturerCode().hashCode();
      result = prime * result + getTransactionSequenceNumber().hashCode();
      result = prime * result + getCommandID().hashCode();
      result = prime * result + getPayload().hashCode();

      return result;
   }

   @Override
   public boolean equals(Object o) {
      if (o == this) {
         return true;
      }

      // The test uses instanceof rather than getClass, so a subclass instance can equal a plain
      // ZCLBroadcastMessage when their fields match. A null argument fails the test and returns
      // false.
      if(!(o instanceof ZCLBroadcastMessage)) {
         return false;
      }

      ZCLBroadcastMessage other = (ZCLBroadcastMessage) o;
      // Fields are compared with their own equals in the order hashCode uses, and the && chain
      // stops at the first difference.
      return getBroadcastAddress().equals(other.getBroadcastAddress())
            && getEndpointID().equals(other.getEndpointID())
            && getLocalEndpointID().equals(other.getLocalEndpointID())
            && getClusterID().equals(other.getClusterID())
            && getRadius().equals(other.getRadius())
            && getResponseOptions().equals(other.getResponseOptions())
            && getFrameControl().equals(other.getFrameControl())
            && getManufacturerCode().equals(other.getManufacturerCode())
            && getTransactionSequenceNumber().equals(other.getTransactionSequenceNumber())
            && getCommandID().equals(other.getCommandID())
            && getPayload().equals(other.getPayload());
   }

   /**
    * Setters may be called in any order and any number of times, and the last value wins. Nothing
    * is checked until createMessage.
    */
   public static class ZCLBroadcastMessageBuilder extends ZigBeeMessage.ZigBeeMessageBuilder<ZCLBroadcastMessage> {
      /**
       * This is stored as a one-byte UInt8, even though the message field is a NodeId.
       */
      private UInt8 broadcastAddress = null;
      private UInt8 endpointID = null;
      private UInt8 localEndpointID = null;
      private ClusterID clusterID = null;
      private UInt8 radius = null;
      private Bitmap8 responseOptions = null;
      private Bitmap8 frameControl = null;
      private UInt16 manufacturerCode = null;
      private UInt8 transactionSequenceNumber = null;
      private UInt8 commandID = null;
      private OctetString payload = null;
      
      /**
       * The constructor fixes the message type, so callers supply only the ZCL fields and the base
       * fields.
       */
      public ZCLBroadcastMessageBuilder() {
         setMessageType(MessageType.ZCL_BROADCAST);
      }

      /**
       * Each String overload parses hex through JSONUtils and delegates to its typed overload, so
       * a null parse result ends in a NullPointerException there.
       */
      public void setBroadcastAddress(String broadcastAddressHex) {
         setBroadcastAddress(JSONUtils.parseUInt8(broadcastAddressHex));
      }

      public void setBroadcastAddress(UInt8 broadcastAddress) {
         // Null is rejected here, so an unset field can only come from never calling the setter,
         // which createMessage treats as missing or as a default.
         Objects.requireNonNull(broadcastAddress);

         this.broadcastAddress = broadcastAddress;
      }
      
      public void setEndpointID(String endpointIDHex) {
         setEndpointID(JSONUtils.parseUInt8(endpointIDHex));
      }

      public void setEndpointID(UInt8 endpointID) {
         Objects.requireNonNull(endpointID);
         this.endpointID = endpointID;
      }

      public void setLocalEndpointID(String localEndpointIDHex) {
         setLocalEndpointID(JSONUtils.parseUInt8(localEndpointIDHex));
      }

      public void setLocalEndpointID(UInt8 localEndpointID) {
         Objects.requireNonNull(localEndpointID);
         this.localEndpointID = localEndpointID;
      }

      /**
       * Cluster ids use parseClusterID and the manufacturer code uses parseUInt16. The other
       * one-byte fields use parseUInt8, and the bitmaps use parseBitmap8.
       */
      public void setClusterID(String clusterIDHex) {
         setClusterID(JSONUtils.parseClusterID(clusterIDHex));
      }

      public void setClusterID(ClusterID clusterID) {
         Objects.requireNonNull(clusterID);
         this.clusterID = clusterID;
      }

      public void setRadius(String radiusHex) {
         setRadius(JSONUtils.parseUInt8(radiusHex));
      }

      public void setRadius(UInt8 radius) {
         Objects.requireNonNull(radius);
         this.radius = radius;
      }

      public void setResponseOptions(String responseOptionHex) {
         setResponseOptions(JSONUtils.parseBitmap8(responseOptionHex));
      }

      public void setResponseOptions(Bitmap8 responseOptions) {
         Objects.requireNonNull(responseOptions);
         this.responseOptions = responseOptions;
      }

      public void setFrameControl(String frameControlHex) {
         setFrameControl(JSONUtils.parseBitmap8(frameControlHex));
      }
      
      public void setFrameControl(Bitmap8 frameControl) {
         Objects.requireNonNull(frameControl);
         this.frameControl = frameControl;
      }

      public void setManufacturerCode(String manufacturerCodeHex) {
         setManufacturerCode(JSONUtils.parseUInt16(manufacturerCodeHex));
      }

      public void setManufacturerCode(UInt16 manufacturerCode) {
         Objects.requireNonNull(manufacturerCode);
         this.manufacturerCode = manufacturerCode;
      }

      public void setTransactionSequenceNumber(String transactionSequenceNumberHex) {
         setTransactionSequenceNumber(JSONUtils.parseUInt8(transactionSequenceNumberHex));
      }

      public void setTransactionSequenceNumber(UInt8 transactionSequenceNumber) {
         Objects.requireNonNull(transactionSequenceNumber);
         this.transactionSequenceNumber = transactionSequenceNumber;
      }

      public void setCommandID(String commandIDHex) {
         setCommandID(JSONUtils.parseUInt8(commandIDHex));
      }

      public void setCommandID(UInt8 commandID) {
         Objects.requireNonNull(commandID);
         this.commandID = commandID;
      }

      /**
       * The payload hex becomes an OctetString through parseOctetString. If the payload is never
       * set, createMessage uses a no-argument OctetString.
       */
      public void setPayload(String payloadHex) {
         setPayload(JSONUtils.parseOctetString(payloadHex));
      }

      public void setPayload(OctetString payload) {
         Objects.requireNonNull(payload);
         this.payload = payload;
      }
      
      @Override
      protected ZCLBroadcastMessage createMessage() {
         // Four fields have no default: broadcast address, endpoint, cluster and command. The
         // IllegalStateException names the first one missing, in this order.
         if (broadcastAddress == null) {
            throw new IllegalStateException("Missing Broadcast Address");
         }
         if (endpointID == null) {
            throw new IllegalStateException("Missing EndpointID");
         }
         if (clusterID == null) {
            throw new IllegalStateException("Missing ClusterID");
         }
         if (commandID == null) {
            throw new IllegalStateException("Missing CommandID");
         }

         // Defaults are written back into the builder's own fields, so a later createMessage on
         // the same builder reuses them. A value set after that call replaces the default.
         if (localEndpointID == null) {
            localEndpointID = new UInt8((short) 0x01);
         }
         if (radius == null) {
            radius = new UInt8((short) 0x00);
         }
         if (responseOptions == null) {
            responseOptions = new Bitmap8(); 
         }
         if (frameControl == null) {
            frameControl = new Bitmap8();
         }
         if (manufacturerCode == null) {
            manufacturerCode = new UInt16();
         }
         if (transactionSequenceNumber == null) {
            transactionSequenceNumber = new UInt8();
         }
         if (payload == null) {
            payload = new OctetString();
         }

         // Low byte from the builder value, high byte fixed at 0xFF
         NodeId broadcastAddressNodeId = new NodeId();
         // The & 0xFF keeps the low eight bits of the UInt8 value. For an address value of 0xFD
         // the array is {0xFD, 0xFF}, and every address built this way has 0xFF as its second
         // byte.
         broadcastAddressNodeId.setValue(new byte[] {(byte) (broadcastAddress.getValue() & 0xFF), (byte) 0xFF});

         // gatewayAPIVersion, protocolName, protocolVersion and messageType are inherited builder
         // state. messageType holds ZCL_BROADCAST from this builder's constructor unless it was
         // changed afterward.
         return new ZCLBroadcastMessage(gatewayAPIVersion, protocolName, protocolVersion, messageType, broadcastAddressNodeId, endpointID,
               localEndpointID, clusterID, radius, responseOptions, frameControl, manufacturerCode,
               transactionSequenceNumber, commandID, payload);
      }
   }
}
