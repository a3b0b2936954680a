/*
 * Holds an install code and an EUI-64 as strings and converts them to and from JSON through one
 * shared Gson instance. That instance has the custom serializer and deserializer registered, and
 * their matching key names let toJSON output be read back by fromJSON.
 */
package com.telnoren.rotarrandevicemodel.jsonsupport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class InstallCodeRequest
{
	private static final Gson gson;
	static
	{
		GsonBuilder gsonBuilder = new GsonBuilder();
		// The deserializer and serializer are registered for the same class; the first handles
		// fromJson and the second handles toJson.
		gsonBuilder.registerTypeAdapter(InstallCodeRequest.class, new InstallCodeRequestDeserializer());
		gsonBuilder.registerTypeAdapter(InstallCodeRequest.class, new InstallCodeRequestSerializer());
		gson = gsonBuilder.create();
	}

	private String installCode;
	private String eui64;

	public InstallCodeRequest()
	{
		// The no-argument constructor uses empty strings rather than null, so toJSON does not fail
		// on a default instance.
		this("", "");
	}

	public InstallCodeRequest(String installCode,
			String eui64)
	{
		this.installCode = installCode;
		this.eui64 = eui64;
	}

	public String getInstallCode()
	{
		return this.installCode;
	}

	public String getEui64()
	{
		return this.eui64;
	}

	/**
	 * Malformed JSON makes Gson throw. Keys missing from the input are handled by
	 * InstallCodeRequestDeserializer.
	 */
	public static InstallCodeRequest fromJSON(String json)
	{
		return gson.fromJson(json, InstallCodeRequest.class);
	}

	public String toJSON()
	{
		return gson.toJson(this);
	}
}
