/*
 * Passes each call on to every registered writer in the order they were added. Writers can be
 * added or removed while a log call is looping over them.
 */
package com.gallavio.util;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A LogWriter that hands every message to each of its writers (appenders).
 */
public class LogManager implements LogWriter {

    /**
     * Copy-on-write: each loop works on a snapshot of the list, so adding or removing a writer
     * during a call is allowed. The same writer added twice gets every message twice.
     */
    private final List<LogWriter> writers = new CopyOnWriteArrayList<>();

    /**
     * The same as addWriter.
     */
    public void addAppender(LogWriter writer) {
        addWriter(writer);
    }

    public void addWriter(LogWriter writer) {
        writers.add(writer);
    }

    public void removeWriter(LogWriter writer) {
        writers.remove(writer);
    }

    /**
     * Returns the live list, so changes made through it change the writers this manager uses.
     */
    public List<LogWriter> getWriters() {
        return writers;
    }

    @Override
    public void log(String level, String message) throws IOException {
        // If one writer throws, the writers after it miss this message and the IOException goes to
        // the caller.
        for (LogWriter writer : writers) {
            writer.log(level, message);
        }
    }

    @Override
    public void flush() {
        for (LogWriter writer : writers) {
            writer.flush();
        }
    }

    @Override
    public void setLevel(int level) {
        for (LogWriter writer : writers) {
            writer.setLevel(level);
        }
    }

    /** The content of the first writer that can give one. */
    @Override
    public LogContent getContent() throws IOException {
        for (LogWriter writer : writers) {
            try {
                return writer.getContent();
            } catch (IOException e) {
                // try the next writer
            }
        }
        // Reached when there are no writers or when every writer throws.
        throw new IOException("Cannot get log content");
    }
}
