/*
 * Declares the four dialogue factories a concrete builder provides: startup configuration, reset
 * to defaults, configure and read configuration. It also gives subclasses the failure verdicts to
 * attach to their records. Both verdicts come from one generic factory. They differ only in the
 * label used in the verdict name and the log, and in the extra step run after the dialogue is
 * finished.
 */
package com.telnoren.dialoguefactory;

import com.telnoren.dialogues.DefaultRecord;
import com.telnoren.dialogues.DefaultRecordCallback;
import com.telnoren.dialogues.DialogueBuilder;
import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.dialogues.DialogueVerdict;
import com.telnoren.dialogues.events.MMBEventSupplier;
import com.telnoren.rapidconnectconnections.DeviceConnectionInfo;
import com.telnoren.serial.rha.utility.RHAStartupSyncComplete;

import java.beans.PropertyChangeListener;
import java.util.function.Consumer;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Builds the dialogues that read a module's configuration and write one to it.
 */
public abstract class ConfigurationBuilder extends DialogueBuilder
{
  /**
   * Along with readConfiguration, the only factory that declares a checked exception, so callers
   * must handle ConfigurationParseException.
   */
  public abstract ConfigurationRecord startupConfiguration(PropertyChangeListener propertyChangeHost,
                                                           MMBEventSupplier connection,
                                                           Document configDoc,
                                                           DefaultRecordCallback<ConfigurationRecord> callBack) throws ConfigurationParseException;

  public abstract ConfigurationRecord buildResetToDefaultsRecord(MMBEventSupplier connection,
                                                                 DefaultRecordCallback<ConfigurationRecord> callBack);

  public abstract ConfigurationRecord configure(PropertyChangeListener propertyChangeHost,
                                                MMBEventSupplier connection,
                                                Document configDoc,
                                                DefaultRecordCallback<ConfigurationRecord> callBack);

  /**
   * Declares ParserConfigurationException because a ReadConfigurationRecord creates its XML
   * document in its constructor.
   */
  public abstract ReadConfigurationRecord readConfiguration(PropertyChangeListener propertyChangeHost,
                                                            DeviceConnectionInfo connectionInfo,
                                                            DefaultRecordCallback<ReadConfigurationRecord> callBack) throws ParserConfigurationException;

  /**
   * Acts only on a failed entry: marks the record FAILED, ends the dialogue, sends a Startup Sync
   * Complete straight to the connection so the module leaves its startup state, and calls back.
   */
  protected DialogueVerdict _createConfigurationFailureHandler(DefaultRecordCallback<ConfigurationRecord> callBack)
  {
    return failureHandler("Configuration", callBack, record -> record.connection.sourceAction(new RHAStartupSyncComplete()));
  }

  /**
   * Passes an empty step, so a failed read only marks the record FAILED, finishes the dialogue,
   * logs and calls back.
   */
  protected DialogueVerdict _createReadConfigFailureHandler(DefaultRecordCallback<ReadConfigurationRecord> callBack)
  {
    return failureHandler("Read Configuration", callBack, record -> { });
  }

  @SuppressWarnings("unchecked")
  private static <T extends DefaultRecord<T>> DialogueVerdict failureHandler(String name, DefaultRecordCallback<T> callBack, Consumer<T> onFailure)
  {
    // The action ignores the next and alt queues, so it starts no entries. On a successful entry
    // it does nothing, and the entry's other verdicts run as usual.
    return new DialogueVerdict(name + " Failure Handler", (prev, next, alt) -> {
      if (!prev.success) {
        // Unchecked: nothing confirms that prev.record is the T the callback expects, so this
        // verdict belongs only on entries of records of that type.
        T record = (T) prev.record;
        record.status = DialogueRecord.DialogueStatusEnum.FAILED;
        // Finishing first makes Dialogue.complete skip the entry's remaining verdicts and its
        // chained entries.
        record.dialogue.finish();
        // Runs after finish, so no entry of this dialogue waits for an answer to what the step
        // sends.
        onFailure.accept(record);
        // The frame is named by the operand's simple class name. For example, a failed
        // configuration entry whose operand is an RHAStartupSyncComplete logs "Configuration error
        // in <id> failed on RHAStartupSyncComplete frame."
        record.LOG.error("{} error in {} failed on {} frame.", name, record.id, prev.operand.getClass().getSimpleName());
        callBack.apply(record);
      }
    });
  }
}
