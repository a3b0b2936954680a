package com.telnoren.rotarrandevicemodel;

import com.telnoren.dialogues.DialogueRecord;

/**
 * Holder for the cached and requested values; failedProperties starts as an empty string, not
 * null.
 */
public class WritePropertyResult 
{
	public WritePropertyResult(String cachedValue, String writeValue)
	{
		this.cachedProperty = cachedValue;
		this.writeProperty = writeValue;
		failedProperties = "";
	}
	public final String cachedProperty;
	public final String writeProperty;
	
	//This will provide information on the properties that failed to write
	public String failedProperties;
	
	public DialogueRecord dialogueRecord;
	
}
