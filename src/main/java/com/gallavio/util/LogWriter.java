package com.gallavio.util;

import java.io.IOException;

/**
 * Interface for classes that can log messages
 */
public interface LogWriter {

    /**
     * Log a STRING to the specific support
     *
     * @param level the level
     * @param message the STRING
     *
     * @throws IOException if an I/O error occur
     */
    public void log(String level, String message) throws IOException;

    /**
     * Flush the log
     */
    public void flush();

    /**
     * Set log level
     */
    public void setLevel(int level);

    /**
     * Read the content of the log into a LogContent object
     */
    public LogContent getContent() throws IOException;

}
