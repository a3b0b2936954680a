package com.telnoren.dialogues;

import com.telnoren.dialogues.events.MMBEventSupplier;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * A record that builds its own dialogue. Entries made from an entry start when that entry
 * completes; entries put in a verdict's next or alt start when an action adds them to the
 * dialogue. The "WithFailureHandler" forms append the record's failure verdict to the new entry.
 */
public class DefaultRecord<T> extends DialogueRecord {

    /**
     * Properties kept for a member object (a record, a connection) under a list of keys, shared
     * by every record so that later dialogues see what earlier ones stored on a connection.
     */
    private static final Map<Object, Map<List<Object>, Object>> PROPERTIES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Run on an entry made with a failure handler: when the entry failed, the default one marks
     * the record FAILED, finishes the dialogue and calls the callback.
     */
    public final DialogueVerdict onFailure;
    public final DefaultRecordCallback<T> recordCallback;
    public int maxProgressSteps;
    private int progressSteps;
    private final DialogueVerdict endingVerdict = new DialogueVerdict("Ending", DefaultRecord::defaultFinishingEndingAction);

    public DefaultRecord(String name, DefaultRecordCallback<T> callback) {
        this(name, callback, null);
    }

    public DefaultRecord(String name, DefaultRecordCallback<T> callback, PropertyChangeListener propertyChangeListener) {
        this(name, callback, null, propertyChangeListener);
    }

    public DefaultRecord(String name, DefaultRecordCallback<T> callback, DialogueVerdict onFailure, PropertyChangeListener propertyChangeListener) {
        super(name, propertyChangeListener);
        this.recordCallback = callback;
        this.onFailure = onFailure != null ? onFailure : new DialogueVerdict("Failure", (prev, next, alt) -> {
            if (!prev.success) {
                status = DialogueStatusEnum.FAILED;
                LOG.error("{} failed on {}", id, prev);
                dialogue.finish();
                applyCallback();
            }
        });
    }

    /**
     * Sets SUCCESS when the entry succeeded and nothing set FAILED before, FAILED otherwise,
     * finishes the dialogue and calls the callback. While entries started after prev are still
     * active this waits until the last of them completes. An entry reset by an earlier verdict
     * ends nothing.
     */
    public static void defaultFinishingEndingAction(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) {
        if (prev.success == null) {
            return;
        }
        DefaultRecord<?> record = (DefaultRecord<?>) prev.record;
        boolean success = prev.success;
        record.dialogue.endWhenIdle(prev, () -> {
            record.status = success && record.status != DialogueStatusEnum.FAILED ? DialogueStatusEnum.SUCCESS : DialogueStatusEnum.FAILED;
            record.dialogue.finish();
            record.applyCallback();
        });
    }

    @SuppressWarnings("unchecked")
    private void applyCallback() {
        if (recordCallback != null) {
            recordCallback.apply((T) this);
        }
    }

    /**
     * The verdict run when the dialogue starts; the entries in its next are the first entries.
     */
    public DialogueVerdict getStartingVerdict() {
        return dialogue.startingVerdicts.get(0);
    }

    public void addStartingVerdict(DialogueVerdict verdict) {
        dialogue.startingVerdicts.add(verdict);
    }

    public DialogueVerdict useEndingVerdict() {
        return endingVerdict;
    }

    public DialogueEntry createActiveEntryAtStart(MMBEventSupplier connection, Object operand) {
        return createNextActiveEntry(getStartingVerdict(), connection, operand);
    }

    public DialogueEntry createActiveEntryAtStartWithFailureHandler(MMBEventSupplier connection, Object operand) {
        return withFailureHandler(createActiveEntryAtStart(connection, operand));
    }

    public DialogueEntry createNOPAtStart(String name) {
        return createNextNOP(getStartingVerdict(), name);
    }

    public DialogueEntry createNextActiveEntry(DialogueVerdict verdict, MMBEventSupplier connection, Object operand) {
        return add(verdict.next, connection, true, 0, operand);
    }

    public DialogueEntry createNextActiveEntry(DialogueEntry previous, MMBEventSupplier connection, Object operand) {
        return add(previous.nextEntries, connection, true, 0, operand);
    }

    public DialogueEntry createNextActiveEntryWithFailureHandler(DialogueEntry previous, Object operand) {
        return withFailureHandler(createNextActiveEntry(previous, previous.connection, operand));
    }

    public DialogueEntry createAltActiveEntry(DialogueVerdict verdict, MMBEventSupplier connection, Object operand) {
        return add(verdict.alt, connection, true, 0, operand);
    }

    public DialogueEntry createNextPassiveEntry(DialogueEntry previous, MMBEventSupplier connection, int timeout, Object operand) {
        return add(previous.nextEntries, connection, false, timeout, operand);
    }

    public DialogueEntry createNextPassiveEntry(DialogueVerdict verdict, MMBEventSupplier connection, int timeout, Object operand) {
        return add(verdict.next, connection, false, timeout, operand);
    }

    /**
     * A passive entry on the previous entry's connection, started when the previous entry completes.
     */
    public DialogueEntry createContinuePassiveEntry(DialogueEntry previous, int timeout, Object operand) {
        return createNextPassiveEntry(previous, previous.connection, timeout, operand);
    }

    public DialogueEntry createNextPassiveEntryWithFailureHandler(DialogueEntry previous, int timeout, Object operand) {
        return withFailureHandler(createContinuePassiveEntry(previous, timeout, operand));
    }

    public DialogueEntry createNextPassiveEntryWithFailureHandler(DialogueEntry previous, MMBEventSupplier connection, int timeout, Object operand) {
        return withFailureHandler(createNextPassiveEntry(previous, connection, timeout, operand));
    }

    public DialogueEntry createNextPassiveEntryWithFailureHandler(DialogueVerdict verdict, MMBEventSupplier connection, int timeout, Object operand) {
        return withFailureHandler(createNextPassiveEntry(verdict, connection, timeout, operand));
    }

    public DialogueEntry createNextNOP(DialogueEntry previous, String name) {
        DialogueEntry entry = add(previous.nextEntries, previous.connection, false, 0, null);
        entry.name = name;
        return entry;
    }

    public DialogueEntry createNextNOP(DialogueVerdict verdict, String name) {
        DialogueEntry entry = add(verdict.next, null, false, 0, null);
        entry.name = name;
        return entry;
    }

    /**
     * Each time end completes, while the condition holds, every entry from start to end is reset
     * and start runs again; the entries chained from end start only once it no longer holds.
     */
    public void createConditionalLoop(DialogueEntry start, DialogueEntry end, Predicate<DialogueRecord> condition) {
        end.loopStart = start;
        end.loopCondition = condition;
    }

    private DialogueEntry add(Queue<DialogueEntry> queue, MMBEventSupplier connection, boolean transmit, int timeout, Object operand) {
        DialogueEntry entry = new DialogueEntry(this, connection, transmit, timeout, operand);
        queue.add(entry);
        return entry;
    }

    private DialogueEntry withFailureHandler(DialogueEntry entry) {
        entry.verdictList.add(onFailure);
        return entry;
    }

    /**
     * Counts one more step of the record's progress when the entry completes, and reports the new
     * percentage as a "progress" change.
     */
    public void addProgressUpdateVerdict(DialogueEntry entry) {
        maxProgressSteps++;
        entry.verdictList.add(new DialogueVerdict("Progress", (prev, next, alt) -> {
            int oldValue = progressSteps * 100 / maxProgressSteps;
            progressSteps++;
            fireProgress(oldValue, progressSteps * 100 / maxProgressSteps);
        }));
    }

    public void addProgressRecordHandler(DialogueEntry entry, ProgressRecord progressRecord) {
        progressRecord.addMaxProgressStep();
        entry.verdictList.add(new DialogueVerdict("Progress Record", createProgressRecordVerdict(progressRecord)));
    }

    public DialogueVerdictAction createProgressRecordVerdict(ProgressRecord progressRecord) {
        return (prev, next, alt) -> {
            int oldValue = progressRecord.getValue();
            progressRecord.incrementProgress();
            fireProgress(oldValue, progressRecord.getValue());
        };
    }

    private void fireProgress(int oldValue, int newValue) {
        if (propertyChangeListener != null) {
            propertyChangeListener.propertyChange(new PropertyChangeEvent(this, "progress", oldValue, newValue));
        }
    }

    public void storeProperty(Object value, Object memberId, Object... keys) {
        PROPERTIES.computeIfAbsent(memberId, member -> new ConcurrentHashMap<>()).put(List.of(keys), value);
    }

    public Optional<Object> getProperty(Object memberId, Object... keys) {
        Map<List<Object>, Object> properties = PROPERTIES.get(memberId);
        return properties == null ? Optional.empty() : Optional.ofNullable(properties.get(List.of(keys)));
    }

    public <V> Optional<V> getProperty(Class<V> type, Object memberId, Object... keys) {
        return getProperty(memberId, keys).filter(type::isInstance).map(type::cast);
    }
}
