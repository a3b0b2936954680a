package com.telnoren.dialogues.events;

import java.time.LocalDateTime;

/**
 * One event of a supplier: a received object, or a sent one when isActive is set.
 */
public class MMBEventObject<T> {

    public final Object source;
    public final T eventObj;
    public final int retryCount;
    public final boolean isActive;
    /**
     * The time the event was made.
     */
    public final LocalDateTime localDateTime = LocalDateTime.now();

    public MMBEventObject(Object source, T eventObj, int retryCount, boolean isActive) {
        this.source = source;
        this.eventObj = eventObj;
        this.retryCount = retryCount;
        this.isActive = isActive;
    }
}
