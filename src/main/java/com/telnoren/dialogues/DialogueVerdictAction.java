package com.telnoren.dialogues;

import java.util.Queue;

/**
 * Runs after an entry completes and routes the dialogue, usually by adding next or alt to the
 * active entries.
 */
@FunctionalInterface
public interface DialogueVerdictAction {

    void action(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt);
}
