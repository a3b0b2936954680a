/*
 * An immutable ZigBee default-response message that carries a status byte and an optional source
 * node and endpoint, and is built only through its nested builder. The builder starts with the
 * message type DEFAULT_RESPONSE and null node and endpoint. Its setters take a parsed string, a
 * typed value or, for status, a success flag. createMessage refuses to build without a status.
 * Equality and hashing add only the status to the superclass's result; the source node and
 * endpoint are ignored.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.telnoren.serial.types.NodeId;
import com.telnoren.serial.types.UInt8;

import java.util.Optional;

public class DefaultResponseMessage extends ZigBeeMessage
{
	private final NodeId sourceNodeId;
	private final UInt8 sourceEndpointId;
	private final Byte status;
	
	/**
	 * setStatus(boolean) maps true to this 0x00 code and false to the 0x01 code below.
	 */
	public static final Byte SUCCESS_STATUS_CODE = (byte)0x00;
	public static final Byte FAILED_STATUS_CODE = (byte)0x01;

	protected DefaultResponseMessage(String gatewayAPIVersion, String protocolName, Integer protocolVersion, MessageType messageType, NodeId sourceNodeId, UInt8 sourceEndpointId, Byte status)
	{
		super(gatewayAPIVersion, protocolName, protocolVersion, messageType);
		this.sourceNodeId = sourceNodeId;
		this.sourceEndpointId = sourceEndpointId;
		this.status = status;
	}
	
	public Byte getStatus()
	{
		return status;
	}
	
	/**
	 * Returns Optional.empty when the builder never set a node, because the builder starts from
	 * null.
	 */
	public Optional<NodeId> getSourceNodeId()
	{
		return Optional.ofNullable(sourceNodeId);
	}
	public Optional<UInt8> getSourceEndpointId()
	{
		return Optional.ofNullable(sourceEndpointId);
	}

	@Override
	public int hashCode()
	{
		final int prime = 59;
		int result = super.hashCode();
		// createMessage never passes a null status, so this call does not throw for messages made
		// by the builder.
		result = prime * result + status.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		if (!(o instanceof DefaultResponseMessage))
		{
			return false;
		}
		if (!super.equals(o))
		{
			return false;
		}

		final DefaultResponseMessage other = (DefaultResponseMessage) o;

		// Source node and endpoint are not compared, so two responses from different nodes are
		// equal when their status and inherited fields match.
		return this.getStatus().equals(other.getStatus());

	}
	
	public static class DefaultResponseMessageBuilder extends ZigBeeMessage.ZigBeeMessageBuilder<DefaultResponseMessage>
	{
		private NodeId sourceNodeId;
		private UInt8 sourceEndpointId;
		private Byte status = null;
		
		public DefaultResponseMessageBuilder()
		{
			super();
			this.sourceNodeId = null;
			this.sourceEndpointId = null;
			this.setMessageType(MessageType.DEFAULT_RESPONSE);
		}

		/**
		 * Parses the text with JSONUtils.parseByte and then stores it through the Byte overload.
		 */
		public DefaultResponseMessageBuilder setStatus(String status)
		{
			setStatus(JSONUtils.parseByte(status));
			return this;
		}
		
		public DefaultResponseMessageBuilder setStatus(Byte status)
		{
			this.status = status;
			return this;
		}
		
		public DefaultResponseMessageBuilder setStatus(boolean success)
		{
			this.status = success ? SUCCESS_STATUS_CODE : FAILED_STATUS_CODE;
			return this;
		}
		
		public DefaultResponseMessageBuilder setSourceNodeId(String id)
		{
			setSourceNodeId(JSONUtils.parseNodeID(id));
			return this;
		}

		public DefaultResponseMessageBuilder setSourceNodeId(NodeId id)
		{
			this.sourceNodeId = id;
			return this;
		}
		
		public DefaultResponseMessageBuilder setSourceEndpointId(String id)
		{
			setSourceEndpointId(JSONUtils.parseUInt8(id));
			return this;
		}
		
		public DefaultResponseMessageBuilder setSourceEndpointId(UInt8 id)
		{
			this.sourceEndpointId = id;
			return this;
		}
		
		@Override
		protected DefaultResponseMessage createMessage() 
		{
			// Status is the only required field; the node and endpoint may stay null and come back
			// as empty Optionals.
			if( this.status == null )
			{
				throw new IllegalStateException("Missing Status Code");
			}
			
			return new DefaultResponseMessage(this.gatewayAPIVersion, this.protocolName, this.protocolVersion, this.messageType, this.sourceNodeId, this.sourceEndpointId, this.status);
			
		}
		
	}
	
}
