package com.telnoren.dialogues;

import com.telnoren.dialogues.events.MMBEventListener;
import com.telnoren.dialogues.events.MMBEventObject;
import com.telnoren.dialogues.events.MMBEventSupplier;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running graph of one record: its starting verdicts and its active entries.
 *
 * The work of a dialogue (its start, the events of its connections, its timeouts) runs one task at
 * a time, in arrival order, on the executor it was started with. Verdicts run inside those tasks.
 * An entry that completes runs its verdicts in order, then starts the entries chained from it,
 * unless a verdict reset it or finished the dialogue. The dialogue ends on finish(), or when no
 * entry is active any more. An ending waits for the entries started after the entry that ends;
 * an entry started before it, such as one waiting for further replies, does not hold it.
 */
public class Dialogue {

    private static final Logger LOG = LoggerFactory.getLogger(Dialogue.class);

    public final String name;

    final List<DialogueVerdict> startingVerdicts = new ArrayList<>();
    /**
     * Completed with this dialogue when it ends.
     */
    final CompletableFuture<Dialogue> ended = new CompletableFuture<>();
    private final Set<DialogueEntry> active = new LinkedHashSet<>();
    private final Map<MMBEventSupplier, MMBEventListener> listeners = new HashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ScheduledExecutorService executor;
    private boolean draining;
    private volatile boolean finished;
    private Runnable pendingEnd;
    private int starts;
    private int endAfter;

    public Dialogue(String name) {
        this.name = name;
        startingVerdicts.add(new DialogueVerdict("Start"));
    }

    public Queue<DialogueEntry> getStartingEntries() {
        Queue<DialogueEntry> entries = new LinkedList<>();
        startingVerdicts.forEach(verdict -> entries.addAll(verdict.next));
        return entries;
    }

    public synchronized void addToActive(Queue<DialogueEntry> entries) {
        new ArrayList<>(entries).forEach(this::addToActive);
    }

    /**
     * Starts the entry in the dialogue of its own record. An entry already active is left as it
     * is; a completed one starts again.
     */
    public synchronized void addToActive(DialogueEntry entry) {
        Dialogue owner = entry.record.dialogue;
        if (owner != this) {
            owner.adopt(entry, executor);
            return;
        }
        if (finished || !active.add(entry)) {
            return;
        }
        entry.reset();
        int run = ++entry.run;
        entry.started = ++starts;
        if (entry.operand == null) {
            post(() -> complete(entry, run, true, null));
        } else {
            listeners.computeIfAbsent(entry.connection, connection -> {
                MMBEventListener listener = event -> post(() -> deliver(connection, event));
                connection.addPassiveEventListener(listener);
                connection.addActiveEventListener(listener);
                return listener;
            });
            schedule(entry, run);
        }
        // The timeout is already running, so an entry whose setup or send throws still completes.
        try {
            entry.setupActions.forEach(action -> action.accept(entry));
            if (entry.transmit) {
                entry.connection.sourceAction(entry.operand);
            }
        } catch (RuntimeException e) {
            LOG.error("{}: setup of {} failed", name, entry, e);
        }
    }

    /**
     * Ends the dialogue: no entry runs or completes after this.
     */
    public synchronized void finish() {
        if (finished) {
            return;
        }
        finished = true;
        active.stream().filter(entry -> entry.timer != null).forEach(entry -> entry.timer.cancel(false));
        active.clear();
        listeners.forEach((connection, listener) -> {
            connection.removePassiveEventListener(listener);
            connection.removeActiveEventListener(listener);
        });
        listeners.clear();
        if (executor == null) {
            ended.complete(this);
        } else {
            post(() -> { });
        }
    }

    synchronized void start(ScheduledExecutorService executor) {
        this.executor = executor;
        post(() -> {
            startingVerdicts.forEach(verdict -> runVerdict(verdict, null));
            endIfIdle();
        });
    }

    /**
     * Runs the end now when no entry started after the ending one is active, otherwise once the
     * last of them completes. Of several endings, the earliest ending entry counts.
     */
    synchronized void endWhenIdle(DialogueEntry ending, Runnable end) {
        if (pendingEnd == null || ending.started < endAfter) {
            endAfter = ending.started;
            pendingEnd = end;
        }
        endIfIdle();
    }

    private void adopt(DialogueEntry entry, ScheduledExecutorService executor) {
        synchronized (tasks) {
            if (this.executor == null) {
                this.executor = executor;
            }
        }
        post(() -> addToActive(entry));
    }

    private void schedule(DialogueEntry entry, int run) {
        int timeout = entry.transmit ? entry.connection.activeTimeout : entry.timeout;
        entry.timer = executor.schedule(() -> post(() -> expire(entry, run)), timeout, TimeUnit.MILLISECONDS);
    }

    private void expire(DialogueEntry entry, int run) {
        if (entry.run != run || !active.contains(entry)) {
            return;
        }
        if (entry.setTime) {
            entry.setTime = false;
            schedule(entry, run);
        } else {
            complete(entry, run, false, null);
        }
    }

    private void deliver(MMBEventSupplier connection, MMBEventObject<?> event) {
        for (DialogueEntry entry : new ArrayList<>(active)) {
            if (entry.connection == connection && entry.operand != null && entry.transmit == event.isActive
                    && active.contains(entry) && accepts(entry, event)) {
                complete(entry, entry.run, true, event);
            }
        }
    }

    private static boolean accepts(DialogueEntry entry, MMBEventObject<?> event) {
        try {
            if (entry.transmit && !entry.connection.txMatch.match(entry, event)) {
                return false;
            }
            return entry.matchActions.stream().allMatch(match -> match.match(entry, event));
        } catch (RuntimeException e) {
            LOG.debug("Match of {} failed", entry, e);
            return false;
        }
    }

    private void complete(DialogueEntry entry, int run, boolean success, MMBEventObject<?> event) {
        if (finished || entry.run != run || !active.remove(entry)) {
            return;
        }
        if (entry.timer != null) {
            entry.timer.cancel(false);
        }
        entry.success = success;
        entry.resultEventObject = event;
        for (DialogueVerdict verdict : new ArrayList<>(entry.verdictList)) {
            if (finished) {
                return;
            }
            runVerdict(verdict, entry);
        }
        // A verdict that reset or restarted the entry keeps the dialogue from moving past it.
        if (!finished && entry.success != null) {
            if (entry.loopStart != null && entry.loopCondition.test(entry.record)) {
                DialogueUtilities.resetAllOnPath(entry.loopStart, entry);
                addToActive(entry.loopStart);
            } else {
                addToActive(entry.nextEntries);
            }
        }
        endIfIdle();
    }

    private void runVerdict(DialogueVerdict verdict, DialogueEntry prev) {
        try {
            if (verdict.verdictAction != null) {
                verdict.verdictAction.action(prev, verdict.next, verdict.alt);
            } else if (prev == null || prev.success) {
                addToActive(verdict.next);
            } else {
                addToActive(verdict.alt);
            }
        } catch (RuntimeException e) {
            LOG.error("{}: verdict {} of {} failed", name, verdict, prev, e);
        }
    }

    private void endIfIdle() {
        if (!finished && active.stream().allMatch(entry -> pendingEnd != null && entry.started < endAfter)) {
            if (pendingEnd != null) {
                pendingEnd.run();
            }
            finish();
        }
    }

    /**
     * Queues a task. The queue has a lock of its own, so that an event can be posted from inside
     * another dialogue's task without waiting for this dialogue.
     */
    private void post(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
            if (draining) {
                return;
            }
            draining = true;
        }
        executor.execute(this::drain);
    }

    private void drain() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
                if (task == null) {
                    draining = false;
                    break;
                }
            }
            synchronized (this) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOG.error("{}: task failed", name, e);
                }
            }
        }
        if (finished) {
            ended.complete(this);
        }
    }
}
