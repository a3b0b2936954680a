/*
 * Builds an InstallCodeRequest from a JSON object by reading its "installCode" and "eui64" members
 * as strings and passing them to the two-argument constructor.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * A JsonDeserializer that knows how to convert a JSON string into an Object
 * of Class InstallCodeRequest.
 * 
 */
public class InstallCodeRequestDeserializer implements JsonDeserializer<InstallCodeRequest>
{
	@Override
	public InstallCodeRequest deserialize(JsonElement jsonElement,
										  Type type,
										  JsonDeserializationContext jsonDeserializationContext) throws JsonParseException
	{
		// Input that is not a JSON object makes getAsJsonObject throw IllegalStateException.
		JsonObject jsonObject = jsonElement.getAsJsonObject();

		// If the key is absent, get returns null and the next getAsString throws
		// NullPointerException.
		JsonElement installCodeElement = jsonObject.get("installCode");
		String installCode = installCodeElement.getAsString();

		JsonElement eui64Element = jsonObject.get("eui64");
		String eui64 = eui64Element.getAsString();

		return new InstallCodeRequest(installCode, eui64);
	}

}
