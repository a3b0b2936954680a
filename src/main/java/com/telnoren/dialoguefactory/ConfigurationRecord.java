package com.telnoren.dialoguefactory;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueEntry;
import com.telnoren.dialogues.DialogueVerdict;
import com.telnoren.dialogues.events.MMBEventSupplier;

import java.beans.PropertyChangeListener;

/**
 * Record of a dialogue that writes a configuration to the module on one connection.
 */
public class ConfigurationRecord extends DefaultRecord<ConfigurationRecord>
{
  public final MMBEventSupplier connection;

  public ConfigurationRecord(String name, MMBEventSupplier connection, DefaultRecordCallback<ConfigurationRecord> callBack,
                             DialogueVerdict onFailure, PropertyChangeListener propertyChangeHost)
  {
    super(name, callBack, onFailure, propertyChangeHost);
    this.connection = connection;
  }

  /**
   * Sends on the record's connection after previous; the entry carries the failure handler.
   */
  public DialogueEntry createNextActiveEntry(DialogueEntry previous, Object operand)
  {
    DialogueEntry entry = createNextActiveEntry(previous, connection, operand);
    entry.verdictList.add(onFailure);
    return entry;
  }

  /**
   * Waits on the record's connection after previous; the entry carries the failure handler.
   */
  public DialogueEntry createNextPassiveEntry(DialogueEntry previous, int timeout, Object operand)
  {
    DialogueEntry entry = createNextPassiveEntry(previous, connection, timeout, operand);
    entry.verdictList.add(onFailure);
    return entry;
  }
}
