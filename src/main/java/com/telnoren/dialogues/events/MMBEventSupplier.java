package com.telnoren.dialogues.events;

import com.telnoren.dialogues.DialogueEntryMatch;
import com.telnoren.dialogues.exceptions.EventSupplierException;

/**
 * A source of events, such as a connection to a device. Passive events are the objects received,
 * active events the objects sent through sourceAction. Access is counted: the source is opened on
 * the first acquireAccess and closed on the last releaseAccess.
 */
public abstract class MMBEventSupplier {

    /**
     * How long, in milliseconds, a dialogue entry waits for the active event of what it sent.
     */
    public final int activeTimeout;
    /**
     * Decides whether an active event is the one a sending entry waits for.
     */
    public final DialogueEntryMatch txMatch;
    private int accessCount;

    protected MMBEventSupplier(int activeTimeout, DialogueEntryMatch txMatch) {
        this.activeTimeout = activeTimeout;
        this.txMatch = txMatch;
    }

    public synchronized void acquireAccess() throws EventSupplierException {
        if (accessCount == 0 && !accessEventSource()) {
            throw new EventSupplierException("Unable to access " + getSourceName());
        }
        accessCount++;
    }

    public synchronized void releaseAccess() throws EventSupplierException {
        if (accessCount > 0 && --accessCount == 0 && !releaseEventSource()) {
            throw new EventSupplierException("Unable to release " + getSourceName());
        }
    }

    protected abstract boolean accessEventSource();

    protected abstract boolean releaseEventSource();

    public abstract void addPassiveEventListener(MMBEventListener listener);

    public abstract void addPassiveEventListener(Class<?> clazz, MMBEventListener listener);

    public abstract void removePassiveEventListener(MMBEventListener listener);

    public abstract void addActiveEventListener(MMBEventListener listener);

    public abstract void addActiveEventListener(Class<?> clazz, MMBEventListener listener);

    public abstract void removeActiveEventListener(MMBEventListener listener);

    protected abstract void triggerPassiveEventListeners(MMBEventObject<?> obj);

    protected abstract void triggerActiveEventListeners(MMBEventObject<?> obj);

    public abstract Object getSource();

    public abstract String getSourceName();

    /**
     * Sends the operand; its active event follows once it has gone out.
     */
    public abstract void sourceAction(Object operand);
}
