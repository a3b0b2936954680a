/*
 * Writes an InstallCodeRequest as a JSON object with "installCode" and "eui64" string properties.
 * These are the keys InstallCodeRequestDeserializer reads.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * A JsonSerializer that knows how to convert an Object of Class InstallCodeRequest to JSON.
 * 
 */
public class InstallCodeRequestSerializer implements JsonSerializer<InstallCodeRequest>
{
	@Override
	public JsonElement serialize(InstallCodeRequest installCodeReq,
			Type type,
			JsonSerializationContext jsonSerializationContext)
	{
		JsonObject jsonObject = new JsonObject();

		// toString on a String returns the same text; a null field would throw here, but both
		// constructors shown take explicit strings.
		jsonObject.addProperty("installCode", installCodeReq.getInstallCode().toString());
		jsonObject.addProperty("eui64", installCodeReq.getEui64().toString());

		return jsonObject;
	}
}
