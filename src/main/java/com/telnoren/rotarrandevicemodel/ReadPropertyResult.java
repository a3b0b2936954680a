/*
 * Holds the outcome of a property read: a cached value, a result string, an optional dialogue
 * whose run yields that result, and an error flag with its code. getFuture takes one of three
 * paths. It returns an already completed future holding resultProperty when useResultProperty is
 * set, or a future tied to submitting the stored dialogue when one is present, or else an
 * exceptionally completed future.
 */
package com.telnoren.rotarrandevicemodel;

import com.telnoren.dialogues.DialogueManager;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rotarrandevicemodel.zigbee.ComputationResultEnum;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class ReadPropertyResult 
{
	
	public final String cachedProperty;
	/**
	 * Starts as an empty string; on the dialogue path it is read when the dialogue completes, not
	 * when getFuture is called.
	 */
	public volatile String resultProperty;
	public Optional<DialogueRecord> optionalDialogueRecord;
	
	//Error result fields
	private volatile boolean hasError;
	private volatile ComputationResultEnum errorResult;
	
	
	
	//When set, getFuture completes with resultProperty without running a dialogue
	private boolean useResultProperty;
	
	public ReadPropertyResult(String cachedValue)
	{
		this.cachedProperty = cachedValue;
		this.resultProperty = "";
		this.optionalDialogueRecord = Optional.empty();
		useResultProperty = false;
		this.hasError = false;
	}
	
	protected void useResultProperty(boolean use)
	{
		this.useResultProperty = use;
	}
	
	public void setDialogueRecord(DialogueRecord record)
	{
		// A null record leaves the Optional empty, which sends getFuture to its failure branch.
		this.optionalDialogueRecord = Optional.ofNullable(record);
	}
	
	public CompletableFuture<String> getFuture(final DialogueManager dialogueManager)
	{
		if(useResultProperty)
		{
			CompletableFuture<String> future = new CompletableFuture<>();
			future.complete(resultProperty);
			return future;
		}
		else if(optionalDialogueRecord.isPresent())
		{
			return dialogueManager.submit(optionalDialogueRecord.get()).handle( (record, error) ->
			{
				// error is checked first so record is not dereferenced after a failed submission;
				// any status other than SUCCESS also counts as failure.
				if(error == null && record.status == DialogueRecord.DialogueStatusEnum.SUCCESS)
				{
					return resultProperty;
				}
				else
				{
					throw new CompletionException(new Throwable("Error running ReadPropertyResult dialogue request"));
				}
			});
		}
		else
		{
			CompletableFuture<String> future = new CompletableFuture<>();
			future.completeExceptionally(new Throwable("ReadPropertyResult dialogue record is not available"));
			return future;
		}
	}
	
	public boolean hasError()
	{
		return hasError;
	}
	
	public void setErrorResult(ComputationResultEnum result)
	{
		// Null is rejected before hasError is set, so a bad call leaves the error state untouched.
		Objects.requireNonNull(result);
		hasError = true;
		this.errorResult = result;
	}
	
	public ComputationResultEnum getErrorResult()
	{
		return errorResult;
	}
	

}
