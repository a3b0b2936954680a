package com.telnoren.dialogues.events;

/**
 * Receives the events of an event supplier.
 */
public interface MMBEventListener {

    void receiveEvent(MMBEventObject<?> obj);
}
