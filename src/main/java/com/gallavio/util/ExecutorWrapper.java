package com.gallavio.util;

import java.util.concurrent.Executor;

/**
 * Runs tasks on the executor it wraps.
 */
public class ExecutorWrapper implements Executor {

    private final Executor executor;

    public ExecutorWrapper(Executor executor) {
        this.executor = executor;
    }

    /** Called before each submission; the wrapped pool needs no setup, so nothing is done. */
    public void prepare() {
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
