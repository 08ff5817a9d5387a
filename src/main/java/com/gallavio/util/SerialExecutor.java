/*
 * Runs submitted tasks one at a time, in submission order, on the wrapped executor. Each task is
 * wrapped so that when it finishes, normally or by throwing, the next queued task is handed to the
 * executor.
 */
package com.gallavio.util;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

    final Executor executor;
    final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    private void runAndScheduleNext(Runnable r) {

        try {
            r.run();
        } finally {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            executor.execute(active);
        }
    }

    @Override
    public synchronized void execute(final Runnable r) {
        tasks.offer(() -> runAndScheduleNext(r));
        // active is null only when no task is running or handed off, so only then does a new task
        // start immediately.
        if (active == null) {
            scheduleNext();
        }
    }
}
