package com.telnoren.dialogues;

import com.telnoren.dialogues.events.MMBEventObject;

/**
 * Decides whether an event is the one an entry waits for.
 */
@FunctionalInterface
public interface DialogueEntryMatch {

    boolean match(DialogueEntry expected, MMBEventObject<?> result);
}
