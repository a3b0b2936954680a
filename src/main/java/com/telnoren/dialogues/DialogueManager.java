package com.telnoren.dialogues;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the dialogues of records on an executor.
 */
public class DialogueManager {

    private static final Logger LOG = LoggerFactory.getLogger(DialogueManager.class);

    private final String name;
    private final DialogueExecutorService executor;

    public DialogueManager(String name, DialogueExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    /**
     * Starts the record's dialogue. The future completes with the record when the dialogue ends.
     */
    public <U extends DialogueRecord> CompletableFuture<U> submit(U record) {
        LOG.debug("{}: starting {}", name, record.id);
        CompletableFuture<U> future = record.dialogue.ended.thenApply(dialogue -> record);
        record.dialogue.start(executor);
        return future;
    }

    /**
     * Stops the executor; true when it terminated within a minute.
     */
    public boolean shutdown() {
        executor.shutdown();
        try {
            return executor.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
