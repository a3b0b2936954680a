package com.telnoren.dialogues;

import com.telnoren.dialogues.events.MMBEventObject;
import com.telnoren.dialogues.events.MMBEventSupplier;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * One step of a dialogue. An active entry (transmit set) sends its operand through its connection
 * and succeeds when the connection reports it sent. A passive entry waits up to its timeout for a
 * received event that every match action accepts. An entry without operand (NOP) succeeds at once.
 */
public class DialogueEntry {

    /**
     * Run with the entry each time it starts, before an active entry sends.
     */
    public final List<Consumer<DialogueEntry>> setupActions = new ArrayList<>();
    /**
     * Run in order when the entry completes.
     */
    public final List<DialogueVerdict> verdictList = new ArrayList<>();
    public final List<DialogueEntryMatch> matchActions = new ArrayList<>();
    /**
     * Null until decided, then true on a match and false on a timeout.
     */
    public Boolean success;
    /**
     * The event that completed the entry: the received object, or for an active entry the sent one.
     */
    public MMBEventObject<?> resultEventObject;
    public final DialogueRecord record;
    public final Object operand;
    public final MMBEventSupplier connection;
    /**
     * When set as the timeout falls due, the wait starts again instead.
     */
    public boolean setTime;

    final boolean transmit;
    final int timeout;
    String name;
    /**
     * Started after this entry completes, without any verdict.
     */
    final Queue<DialogueEntry> nextEntries = new LinkedList<>();
    DialogueEntry loopStart;
    Predicate<DialogueRecord> loopCondition;
    /**
     * Counts the starts, so that a timeout of an earlier start is ignored.
     */
    int run;
    /**
     * The dialogue's count of starts when this entry last started.
     */
    int started;
    ScheduledFuture<?> timer;

    public DialogueEntry(DialogueRecord record, MMBEventSupplier connection, boolean transmit, int timeout, Object operand) {
        this.record = record;
        this.connection = connection;
        this.transmit = transmit;
        this.timeout = timeout;
        this.operand = operand;
        if (operand != null && !transmit) {
            matchActions.add((expected, result) -> expected.operand.getClass().isInstance(result.eventObj));
        }
    }

    /**
     * Clears the outcome, so that the entry can send and match again.
     */
    public void reset() {
        success = null;
        resultEventObject = null;
        setTime = false;
    }

    @Override
    public String toString() {
        return record.id + ":" + (name != null ? name : operand == null ? "NOP" : operand.getClass().getSimpleName());
    }
}
