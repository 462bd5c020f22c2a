/*
 * Holds one process-wide single-thread executor, so a task that blocks on that thread holds up
 * every task queued after it.
 */
package com.wellania.installtracesdk.data;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared singleton. One background thread runs the request tasks in the order they are queued,
 * so a getInstall task runs after init's.
 */
public final class TaskExecutor {

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final TaskExecutor instance = new TaskExecutor();

    public static TaskExecutor getInstance() {
        return instance;
    }
}
