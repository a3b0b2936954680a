package com.telnoren.dialogues;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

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
        Set<DialogueEntry> onPathEntries = new HashSet<>();
        int found;
        do {
            found = onPathEntries.size();
            resetOnPath(from, to, onPathEntries, new HashSet<>());
        } while (onPathEntries.size() > found);
    }

    private static boolean resetOnPath(DialogueEntry entry, DialogueEntry to, Set<DialogueEntry> onPathEntries,
            Set<DialogueEntry> visited) {
        if (!visited.add(entry)) {
            return onPathEntries.contains(entry);
        }
        boolean onPath = entry == to || onPathEntries.contains(entry);
        if (entry != to) {
            for (DialogueEntry child : entry.nextEntries) {
                onPath |= resetOnPath(child, to, onPathEntries, visited);
            }
            for (DialogueVerdict verdict : entry.verdictList) {
                for (DialogueEntry child : verdict.next) {
                    onPath |= resetOnPath(child, to, onPathEntries, visited);
                }
                for (DialogueEntry child : verdict.alt) {
                    onPath |= resetOnPath(child, to, onPathEntries, visited);
                }
            }
        }
        if (onPath && onPathEntries.add(entry)) {
            entry.reset();
        }
        return onPath;
    }
}
