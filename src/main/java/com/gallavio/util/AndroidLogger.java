package com.gallavio.util;

import android.util.Log;

import java.io.IOException;
import java.util.Date;

/**
 * An Android implementation of logger
 *
 */
public class AndroidLogger implements LogWriter {

    private String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    /**
     * Logs the message at the specified level.
     * It prepends a timestamp to the message.
     *
     * @param level one of ERROR, INFO, DEBUG; any other value logs as verbose
     * @param message a string containing the message to be logged
     */
    public void log(String level, String message) {
        // Add a timestamp to the message
        Date today = new Date();
        // The timestamp is added once, so only the first chunk of a long message carries it.
        StringBuffer sb = new StringBuffer(today.toString());
        sb.append(" ").append(message);
        message = sb.toString();

        // debug message length in android log entries is limited, shorten it if needed
        int start = 0;
        int end;
        // Android limits the length of each log entry, so the message is split into 4096-char
        // pieces. For example, 10000 chars become 4096, 4096 and 1808, each logged at the same
        // level.
        while(start < message.length()) {
            if (start + 4 * 1024 < message.length()) {
                end = start + 4 * 1024;
            } else {
                // The last piece ends at message.length().
                end = start + message.length() - start;
            }
            String subMsg = message.substring(start, end);
            start = end;

            // Levels are matched case-sensitively. Any other string, including "debug", logs as
            // verbose.
            if (level.equals("ERROR")) {
                Log.e(tag, subMsg);
            } else if (level.equals("INFO")) {
                Log.i(tag, subMsg);
            } else if (level.equals("DEBUG")) {
                Log.d(tag, subMsg);
            } else {
                Log.v(tag, subMsg);
            }
        }
    }

    /**
     * Return the content of the log in the form of a LogContent object. For
     * this logger there is no way to retrieve the content of the
     * log.
     */
    public LogContent getContent() throws IOException {
        // This writer always throws here.
        throw new IOException("Cannot get log content");
    }

    /**
     * Flush log
     */
    public void flush() {
    }

    /**
     * Set a new level
     *
     * @param level
     */
    public void setLevel(int level) {
    }

}
