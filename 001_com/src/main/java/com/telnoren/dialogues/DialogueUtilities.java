package com.telnoren.dialogues;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Verdict actions and helpers for loops in dialogues.
 */
public class DialogueUtilities {

    private DialogueUtilities() {
    }

    /**
     * After a success, starts the entries in next again (next may hold the entry itself); after a
     * failure does nothing.
     */
    public static void loopBackAction(DialogueEntry prev, Queue<DialogueEntry> next, Queue<DialogueEntry> alt) {
        if (prev.success) {
            prev.record.dialogue.addToActive(next);
        }
    }

    /**
     * Resets every entry that lies on a path from one entry to the other, through the entries
     * chained from each entry and the next and alt queues of its verdicts.
     */
    public static void resetAllOnPath(DialogueEntry from, DialogueEntry to) {
        resetOnPath(from, to, new HashMap<>());
    }

    private static boolean resetOnPath(DialogueEntry entry, DialogueEntry to, Map<DialogueEntry, Boolean> seen) {
        Boolean known = seen.putIfAbsent(entry, false);
        if (known != null) {
            return known;
        }
        boolean onPath = entry == to;
        if (!onPath) {
            for (DialogueEntry child : entry.nextEntries) {
                onPath |= resetOnPath(child, to, seen);
            }
            for (DialogueVerdict verdict : entry.verdictList) {
                for (DialogueEntry child : verdict.next) {
                    onPath |= resetOnPath(child, to, seen);
                }
                for (DialogueEntry child : verdict.alt) {
                    onPath |= resetOnPath(child, to, seen);
                }
            }
        }
        if (onPath) {
            entry.reset();
            seen.put(entry, true);
        }
        return onPath;
    }
}
