package com.telnoren.dialogues;

import java.beans.PropertyChangeListener;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The result of one dialogue, and the dialogue that produces it.
 */
public abstract class DialogueRecord {

    public enum DialogueStatusEnum {
        SUCCESS,
        FAILED,
        CANCELLED
    }

    public final String id;
    public final Dialogue dialogue;
    public final Logger LOG = LoggerFactory.getLogger(getClass());
    /**
     * Told of the dialogue's progress; may be null.
     */
    public final PropertyChangeListener propertyChangeListener;
    public DialogueStatusEnum status;

    protected DialogueRecord(String id, PropertyChangeListener propertyChangeListener) {
        this.id = id;
        this.propertyChangeListener = propertyChangeListener;
        this.dialogue = new Dialogue(id);
    }

    public void addToActive(Queue<DialogueEntry> entries) {
        dialogue.addToActive(entries);
    }
}
