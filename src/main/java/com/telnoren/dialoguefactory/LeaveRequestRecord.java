package com.telnoren.dialoguefactory;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DialogueVerdict;

import java.beans.PropertyChangeListener;

/**
 * Record of a leave request. It has no callback: the builder hands the result on itself.
 */
public class LeaveRequestRecord extends DefaultRecord<LeaveRequestRecord>
{
  private String errorMessage;

  public LeaveRequestRecord(String name, DialogueVerdict onFailure, PropertyChangeListener propertyChangeListener)
  {
    super(name, null, onFailure, propertyChangeListener);
  }

  public void setErrorMessage(String errorMessage)
  {
    this.errorMessage = errorMessage;
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }
}
