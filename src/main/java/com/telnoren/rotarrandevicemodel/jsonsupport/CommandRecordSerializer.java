/*
 * Turns a CommandRecord into a JSON object with a fixed protocol name and version, the record's
 * message type, and a nested "message" object whose fields depend on that type. ZCL passthrough
 * and ZCL response records get the full set of addressing and frame fields, ZDO responses get only
 * node, transaction, command and payload, and any other type gets an empty message object. Every
 * numeric field is written as a hex string by ZigBeeMessageTypeAdapter.toHexString.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telnoren.rapidconnectdevice.zcl.CommandRecord;

import java.lang.reflect.Type;

/**
 * A JsonSerializer that knows how to convert an Object of Class CommandRecord to JSON.
 * 
 */
public class CommandRecordSerializer implements JsonSerializer<CommandRecord>
{
	@Override
	public JsonElement serialize(CommandRecord src, Type typeOfSrc, JsonSerializationContext context)
	{
		JsonObject jObj = new JsonObject();
		
		jObj.addProperty("protocolName", "zigbee");
		jObj.addProperty("protocolVersion", 3);
		
		// The enum constant name is lowercased, so ZCL_PASSTHROUGH is written as
		// "zcl_passthrough".
		jObj.addProperty("messageType", src.messageType.name().toLowerCase());
		
		JsonObject messageObj = new JsonObject();
		if (src.messageType.equals(CommandRecord.MessageType.ZCL_PASSTHROUGH) || src.messageType.equals(CommandRecord.MessageType.ZCL_RESPONSE))
		{
			messageObj.addProperty("sourceNode", ZigBeeMessageTypeAdapter.toHexString(src.nodeId));
			messageObj.addProperty("sourceEndpoint", ZigBeeMessageTypeAdapter.toHexString(src.endpointId));
			messageObj.addProperty("localEndpoint", ZigBeeMessageTypeAdapter.toHexString(src.localEndpoint));
			messageObj.addProperty("clusterId", ZigBeeMessageTypeAdapter.toHexString(src.clusterId));
			messageObj.addProperty("encryption", ZigBeeMessageTypeAdapter.toHexString(src.encryption));
			messageObj.addProperty("frameControl", ZigBeeMessageTypeAdapter.toHexString(src.frameControl));
			messageObj.addProperty("manufacturerCode", ZigBeeMessageTypeAdapter.toHexString(src.manufacturerCode));
			messageObj.addProperty("transactionNum", ZigBeeMessageTypeAdapter.toHexString(src.transactionNum));
			// commandId is narrowed to a byte before formatting, so only its low eight bits reach
			// the output.
			messageObj.addProperty("commandId", ZigBeeMessageTypeAdapter.toHexString((byte)src.commandId));
			messageObj.addProperty("payload", ZigBeeMessageTypeAdapter.toHexString(src.payload));
		}
		else if (src.messageType.equals(CommandRecord.MessageType.ZDO_RESPONSE))
		{
			messageObj.addProperty("sourceNode", ZigBeeMessageTypeAdapter.toHexString(src.nodeId));
			messageObj.addProperty("transactionNum", ZigBeeMessageTypeAdapter.toHexString(src.transactionNum));
			messageObj.addProperty("commandId", ZigBeeMessageTypeAdapter.toHexString((byte)src.commandId));
			messageObj.addProperty("payload", ZigBeeMessageTypeAdapter.toHexString(src.payload));
		}
		
		// The message object is added even when neither branch filled it, so other message types
		// produce "message": {}.
		jObj.add("message", messageObj);		
		
		return jObj;
		
	}

}
