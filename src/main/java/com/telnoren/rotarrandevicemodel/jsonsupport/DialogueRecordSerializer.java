package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telnoren.dialogues.DialogueRecord;

import java.lang.reflect.Type;

/**
 * A JsonSerializer that knows how to convert an Object of Class DialogueRecord to JSON.
 * 
 */
public class DialogueRecordSerializer implements JsonSerializer<DialogueRecord>
{
	//Field constants
	public static final String ID = "id";
	
	/**
	 * A null status makes name() throw. The status is written as the exact enum constant name.
	 */
	@Override
	public JsonElement serialize(DialogueRecord src, Type typeOfSrc, JsonSerializationContext context)
	{
		JsonObject jObj = new JsonObject();
		
		jObj.addProperty(ID, src.id);
		jObj.addProperty("status", src.status.name());
		
		return jObj;	
	}
}
