package com.gallavio.util;

/**
 * Content of the log.
 *
 */
public class LogContent {
    
    // Textual repesentation of the content of the log
    private String message = null;

    // level of logging of the message
    private int level;

    /**
     * Contructor
     */
    public LogContent(int logLevel, String message) {
        // Pairs a log level with its message. Neither field changes after construction, since
        // there are no setters.
        this.level = logLevel;
        this.message = message;
    }

    /**
     * Get the message
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get the log level of the message
     * @return the level
     */
    public int getLevel() {
        return level;
    }
}
