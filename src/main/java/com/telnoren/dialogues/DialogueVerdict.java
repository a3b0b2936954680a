package com.telnoren.dialogues;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A decision taken after an entry completes. The action gets the entry with the next and alt
 * queues. A verdict without an action adds next to the active entries when the entry succeeded,
 * and alt when it failed.
 */
public class DialogueVerdict {

    public final String name;
    public DialogueVerdictAction verdictAction;
    public final Queue<DialogueEntry> next = new LinkedList<>();
    public final Queue<DialogueEntry> alt = new LinkedList<>();

    public DialogueVerdict() {
        this(null, null);
    }

    public DialogueVerdict(String name) {
        this(name, null);
    }

    public DialogueVerdict(DialogueVerdictAction verdictAction) {
        this(null, verdictAction);
    }

    public DialogueVerdict(String name, DialogueVerdictAction verdictAction) {
        this.name = name;
        this.verdictAction = verdictAction;
    }

    @Override
    public String toString() {
        return name == null ? "verdict" : name;
    }
}
