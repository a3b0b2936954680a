package com.telnoren.dialogues;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads that run dialogues and their timeouts. Timeouts still pending at shutdown are
 * dropped.
 */
public class DialogueExecutorService extends ScheduledThreadPoolExecutor {

    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

    public DialogueExecutorService(String name, int threadCount) {
        super(threadCount, runnable -> {
            Thread thread = new Thread(runnable, name + "-dialogue-" + THREAD_COUNT.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }
}
