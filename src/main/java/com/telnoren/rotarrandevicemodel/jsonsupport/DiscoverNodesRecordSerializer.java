/*
 * Serializes a DiscoverNodesRecord by first writing it as a DialogueRecord (id and status). It
 * then replaces any "nodeIdlist" with an array of hex node ids and adds the id again under "ID".
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telnoren.dialogues.DialogueRecord;
import belrarix.utilities.SerialUtil;
import com.telnoren.rapidconnectdevice.DiscoverNodesRecord;

import java.lang.reflect.Type;

/**
 * A JsonSerializer that knows how to convert an Object of Class DiscoverNodesRecord to JSON.
 * 
 */
public class DiscoverNodesRecordSerializer implements JsonSerializer<DiscoverNodesRecord>
{
	//Field constants
	public static final String ID = "ID";
	
	private DialogueRecordSerializer dialogueRecordSerializer = new DialogueRecordSerializer(); 
	
	@Override
	public JsonElement serialize(DiscoverNodesRecord discoverNodesRecord, Type type, JsonSerializationContext jsonSerializationContext)
	{
		// The record is handed to the dialogue serializer typed as DialogueRecord, so only the
		// base id and status fields come out of this call.
		JsonObject object = dialogueRecordSerializer.serialize(discoverNodesRecord, DialogueRecord.class, jsonSerializationContext).getAsJsonObject();
		if(object.has("nodeIdlist"))
		{
			object.remove("nodeIdlist");
		}
		JsonArray jsonArray = new JsonArray();
		discoverNodesRecord.getNodeIdList().forEach((nodeID)->{
			// Each node id's bytes become one hex string with a "0x" prefix.
			jsonArray.add("0x" + SerialUtil.toHexString(nodeID.getBytes(), false, true));
		});
		object.add("nodeIdlist", jsonArray);
		// The upper-case "ID" key sits beside the lower-case "id" from the dialogue serializer, so
		// the output holds both with the same value.
		object.addProperty(ID, discoverNodesRecord.id);
		return object;
	}
}
