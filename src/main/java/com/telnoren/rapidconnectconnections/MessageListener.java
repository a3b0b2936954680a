package com.telnoren.rapidconnectconnections;

import com.telnoren.dialogues.events.MMBEventListener;

/**
 * A listener registered on a connection together with the message class it listens for.
 */
public class MessageListener {

    private final Class<?> messageClass;
    private final MMBEventListener listener;

    public MessageListener(Class<?> messageClass, MMBEventListener listener) {
        this.messageClass = messageClass;
        this.listener = listener;
    }

    public Class<?> getMessageClass() {
        return messageClass;
    }

    public MMBEventListener getListener() {
        return listener;
    }
}
