/*
 * Sends every logging call, whatever its name, through write. write drops messages above the
 * current level, prints the rest to android.util.Log with an Android priority, and copies them to
 * the static LogWriter as "[tag] text" under the level's name. The level and the writer are static
 * and shared by all callers. The Supplier overloads test the level before calling get, so a costly
 * message is built only when it will be written. The String overloads leave that test to write.
 */
package com.gallavio.util;

import android.util.Log;

import functional.Supplier;

import java.io.IOException;

/**
 * The application log. Levels: 0 error, 1 info, 2 debug, 3 trace; a message is written when its
 * level is at most the current one. Messages go to android.util.Log and, once initLog or
 * setLogWriter gave one, to the LogWriter (e.g. a LogManager with the log file appender).
 */
public class LogUtils {

    /**
     * Each number is both an index into LEVEL_NAMES and a threshold; a higher number means more
     * detail.
     */
    public static final int ERROR = 0;
    public static final int INFO = 1;
    public static final int DEBUG = 2;
    public static final int TRACE = 3;

    /**
     * Indexed by level number, so write must only receive levels 0 to 3. Every caller in this
     * class passes one of these.
     */
    private static final String[] LEVEL_NAMES = {"ERROR", "INFO", "DEBUG", "TRACE"};

    /**
     * Starts at INFO, so until setLogLevel is called, debug and trace calls are dropped while
     * error, warn and info are written.
     */
    private static int level = INFO;
    /**
     * Null until setLogWriter is called. While it is null, messages still reach android.util.Log
     * and only getCurrentLog fails.
     */
    private static LogWriter writer;

    /**
     * Replaces the writer and the level together, exactly as setLogWriter does.
     */
    public static void initLog(LogWriter logWriter, int logLevel) {
        setLogWriter(logWriter, logLevel);
    }

    /**
     * Takes the same class lock as write, so a message already being written finishes with the old
     * writer before the swap.
     */
    public static synchronized void setLogWriter(LogWriter logWriter, int logLevel) {
        writer = logWriter;
        // Runs after the writer is set, so the new writer is the one that receives the level.
        setLogLevel(logLevel);
    }

    public static LogWriter getLogWriter() {
        return writer;
    }

    /**
     * The level is also passed to the writer; a LogManager passes it on to each of its writers.
     */
    public static synchronized void setLogLevel(int logLevel) {
        level = logLevel;
        if (writer != null) {
            writer.setLevel(logLevel);
        }
    }

    /** Sets the level whatever was set before; used for forced trace logging. */
    public static void forceLogLevel(int logLevel) {
        // Takes the same path as setLogLevel, so the writer is told as well.
        setLogLevel(logLevel);
    }

    public static int getLogLevel() {
        return level;
    }

    /**
     * Example: at level INFO (1), isLoggable(2) tests 2 <= 1, which is false, so debug is dropped;
     * isLoggable(0) is true for any level of 0 or more.
     */
    public static boolean isLoggable(int logLevel) {
        return logLevel <= level;
    }

    /**
     * The same test as isLoggable, under another name.
     */
    public static boolean isEnabled(int logLevel) {
        return isLoggable(logLevel);
    }

    public static boolean isLogLevelEnabled(int logLevel) {
        return isLoggable(logLevel);
    }

    /** The content of the current log, as its writer gives it. */
    public static LogContent getCurrentLog() throws IOException {
        // Without a writer there is no stored log to return, so the caller gets an IOException
        // instead of null.
        if (writer == null) {
            throw new IOException("No log writer");
        }
        return writer.getContent();
    }

    /**
     * Synchronized so that lines from several threads reach the writer whole and one at a time,
     * and the writer cannot change in the middle of a call.
     */
    private static synchronized void write(int logLevel, int priority, String tag, String message,
                                           Throwable cause) {
        // The String overloads rely on this test alone. The Supplier overloads repeat it only so
        // they can skip building the message.
        if (!isLoggable(logLevel)) {
            return;
        }
        // With no cause, String.valueOf turns a null message into "null". With a cause, the stack
        // trace from getStackTraceString follows on a new line.
        String text = cause == null ? String.valueOf(message)
                : message + "\n" + Log.getStackTraceString(cause);
        // The Android priority can differ from the level: warn calls pass level 1 with priority
        // WARN.
        Log.println(priority, tag, text);
        if (writer != null) {
            try {
                // The writer gets the level name, not the Android priority, so a warn call at
                // level 1 is labelled "INFO" there. Example: tag "Sync" and message "done" become
                // "[Sync] done".
                writer.log(LEVEL_NAMES[logLevel], "[" + tag + "] " + text);
            } catch (IOException e) {
                // A writer failure is reported only to android.util.Log and never reaches the
                // caller, so a broken writer cannot stop the code that is logging.
                Log.e("LogUtils", "Cannot write the log", e);
            }
        }
    }

    /**
     * Without a tag, both outputs get an empty tag, so the writer line starts with "[] ".
     */
    public static void error(String message) {
        write(0, Log.ERROR, "", message, null);
    }

    /**
     * message.get() runs only when level 0 is enabled, which holds at any level of 0 or more.
     */
    public static void error(Supplier<String> message) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, "", message.get(), null);
        }
    }

    public static void error(String tag, String message) {
        write(0, Log.ERROR, tag, message, null);
    }

    public static void error(String tag, Supplier<String> message) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), null);
        }
    }

    /**
     * The cause's stack trace is appended below the message, both in android.util.Log and in the
     * writer.
     */
    public static void error(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void error(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    /**
     * Short name for error with a cause; the output is the same.
     */
    public static void e(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void e(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    /**
     * This String form builds nothing lazily, because the message already exists when it is passed
     * in; only the Supplier form below defers work.
     */
    public static void errorLazy(String tag, String message) {
        write(0, Log.ERROR, tag, message, null);
    }

    public static void errorLazy(String tag, Supplier<String> message) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), null);
        }
    }

    public static void errorLazy(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void errorLazy(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    /**
     * errorLazyWithCause, errorText, errorWithCause and errorWithException each write an error
     * with the cause's stack trace, exactly as error(tag, message, cause) does.
     */
    public static void errorLazyWithCause(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void errorLazyWithCause(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    public static void errorText(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void errorText(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    public static void errorWithCause(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void errorWithCause(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    public static void errorWithException(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void errorWithException(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    /**
     * Like error(message): written with an empty tag at level 0.
     */
    public static void logError(String message) {
        write(0, Log.ERROR, "", message, null);
    }

    public static void logError(Supplier<String> message) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, "", message.get(), null);
        }
    }

    public static void logError(String tag, String message) {
        write(0, Log.ERROR, tag, message, null);
    }

    public static void logError(String tag, Supplier<String> message) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), null);
        }
    }

    public static void logError(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void logError(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    /**
     * logFailure writes nothing beyond what error(tag, message, cause) writes; the name does not
     * change the level or the priority.
     */
    public static void logFailure(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void logFailure(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    /**
     * severe is an ordinary error with no cause; there is no level above ERROR.
     */
    public static void severe(String tag, String message) {
        write(0, Log.ERROR, tag, message, null);
    }

    public static void severe(String tag, Supplier<String> message) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), null);
        }
    }

    public static void lazyError(String tag, String message) {
        write(0, Log.ERROR, tag, message, null);
    }

    public static void lazyError(String tag, Supplier<String> message) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), null);
        }
    }

    public static void lazyError(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void lazyError(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    public static void logErrorLazy(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void logErrorLazy(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    /**
     * logException and the methods after it, down to errorMessageWithCause, all log at level 0
     * with Android priority ERROR and the cause's stack trace.
     */
    public static void logException(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void logException(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    public static void logExceptionLazily(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void logExceptionLazily(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    public static void logWithThrowable(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void logWithThrowable(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    public static void errorMessageWithCause(String tag, String message, Throwable cause) {
        write(0, Log.ERROR, tag, message, cause);
    }

    public static void errorMessageWithCause(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(0)) {
            write(0, Log.ERROR, tag, message.get(), cause);
        }
    }

    /**
     * Warnings share level 1 with info, so they are kept or dropped together with info messages;
     * only the Android priority WARN tells them apart.
     */
    public static void warn(String tag, String message) {
        write(1, Log.WARN, tag, message, null);
    }

    /**
     * At level ERROR (0) the supplier is never called, because isLoggable(1) is false.
     */
    public static void warn(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.WARN, tag, message.get(), null);
        }
    }

    public static void warn(String tag, String message, Throwable cause) {
        write(1, Log.WARN, tag, message, cause);
    }

    public static void warn(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(1)) {
            write(1, Log.WARN, tag, message.get(), cause);
        }
    }

    /**
     * Short name for warn(tag, message).
     */
    public static void w(String tag, String message) {
        write(1, Log.WARN, tag, message, null);
    }

    public static void w(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.WARN, tag, message.get(), null);
        }
    }

    public static void warnLazy(String tag, String message) {
        write(1, Log.WARN, tag, message, null);
    }

    public static void warnLazy(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.WARN, tag, message.get(), null);
        }
    }

    public static void warnText(String tag, String message) {
        write(1, Log.WARN, tag, message, null);
    }

    public static void warnText(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.WARN, tag, message.get(), null);
        }
    }

    /**
     * warning is the same as warn; its three-argument forms add the cause's stack trace.
     */
    public static void warning(String tag, String message) {
        write(1, Log.WARN, tag, message, null);
    }

    public static void warning(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.WARN, tag, message.get(), null);
        }
    }

    public static void warning(String tag, String message, Throwable cause) {
        write(1, Log.WARN, tag, message, cause);
    }

    public static void warning(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(1)) {
            write(1, Log.WARN, tag, message.get(), cause);
        }
    }

    public static void logWarning(String tag, String message) {
        write(1, Log.WARN, tag, message, null);
    }

    public static void logWarning(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.WARN, tag, message.get(), null);
        }
    }

    public static void logWarning(String tag, String message, Throwable cause) {
        write(1, Log.WARN, tag, message, cause);
    }

    public static void logWarning(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(1)) {
            write(1, Log.WARN, tag, message.get(), cause);
        }
    }

    /**
     * Logs at Android priority WARN even though a Throwable is passed; the stack trace still
     * follows the message.
     */
    public static void warnWithError(String tag, String message, Throwable cause) {
        write(1, Log.WARN, tag, message, cause);
    }

    public static void warnWithError(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(1)) {
            write(1, Log.WARN, tag, message.get(), cause);
        }
    }

    /**
     * Written at the default level INFO and dropped only once the level is set to ERROR (0).
     */
    public static void info(String tag, String message) {
        write(1, Log.INFO, tag, message, null);
    }

    public static void info(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.INFO, tag, message.get(), null);
        }
    }

    public static void info(String tag, String message, Throwable cause) {
        write(1, Log.INFO, tag, message, cause);
    }

    public static void info(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(1)) {
            write(1, Log.INFO, tag, message.get(), cause);
        }
    }

    /**
     * Short name for info(tag, message).
     */
    public static void i(String tag, String message) {
        write(1, Log.INFO, tag, message, null);
    }

    public static void i(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.INFO, tag, message.get(), null);
        }
    }

    public static void infoLazy(String tag, String message) {
        write(1, Log.INFO, tag, message, null);
    }

    public static void infoLazy(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.INFO, tag, message.get(), null);
        }
    }

    public static void infoText(String tag, String message) {
        write(1, Log.INFO, tag, message, null);
    }

    public static void infoText(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.INFO, tag, message.get(), null);
        }
    }

    public static void logInfo(String tag, String message) {
        write(1, Log.INFO, tag, message, null);
    }

    public static void logInfo(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.INFO, tag, message.get(), null);
        }
    }

    public static void infoMessage(String tag, String message) {
        write(1, Log.INFO, tag, message, null);
    }

    public static void infoMessage(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.INFO, tag, message.get(), null);
        }
    }

    public static void lazyInfo(String tag, String message) {
        write(1, Log.INFO, tag, message, null);
    }

    public static void lazyInfo(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.INFO, tag, message.get(), null);
        }
    }

    /**
     * The plain log call writes at info level with an empty tag.
     */
    public static void log(String message) {
        write(1, Log.INFO, "", message, null);
    }

    public static void log(Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.INFO, "", message.get(), null);
        }
    }

    public static void log(String tag, String message) {
        write(1, Log.INFO, tag, message, null);
    }

    public static void log(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.INFO, tag, message.get(), null);
        }
    }

    public static void logLazy(String tag, String message) {
        write(1, Log.INFO, tag, message, null);
    }

    public static void logLazy(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.INFO, tag, message.get(), null);
        }
    }

    /**
     * An info message that carries a cause; its stack trace is written at level 1, not at error
     * level.
     */
    public static void logLazy(String tag, String message, Throwable cause) {
        write(1, Log.INFO, tag, message, cause);
    }

    public static void logLazy(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(1)) {
            write(1, Log.INFO, tag, message.get(), cause);
        }
    }

    public static void logLazily(String tag, String message) {
        write(1, Log.INFO, tag, message, null);
    }

    public static void logLazily(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.INFO, tag, message.get(), null);
        }
    }

    /**
     * Despite the name, the String form is written at once; only the Supplier form waits for the
     * level test.
     */
    public static void logDeferred(String tag, String message) {
        write(1, Log.INFO, tag, message, null);
    }

    public static void logDeferred(String tag, Supplier<String> message) {
        if (isLoggable(1)) {
            write(1, Log.INFO, tag, message.get(), null);
        }
    }

    /**
     * Dropped at the default level; it needs setLogLevel(DEBUG) or TRACE. Example: at level 2,
     * debug is written but trace is not.
     */
    public static void debug(String message) {
        write(2, Log.DEBUG, "", message, null);
    }

    public static void debug(Supplier<String> message) {
        if (isLoggable(2)) {
            write(2, Log.DEBUG, "", message.get(), null);
        }
    }

    public static void debug(String tag, String message) {
        write(2, Log.DEBUG, tag, message, null);
    }

    public static void debug(String tag, Supplier<String> message) {
        if (isLoggable(2)) {
            write(2, Log.DEBUG, tag, message.get(), null);
        }
    }

    public static void debug(String tag, String message, Throwable cause) {
        write(2, Log.DEBUG, tag, message, cause);
    }

    public static void debug(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(2)) {
            write(2, Log.DEBUG, tag, message.get(), cause);
        }
    }

    /**
     * Short name for debug(tag, message).
     */
    public static void d(String tag, String message) {
        write(2, Log.DEBUG, tag, message, null);
    }

    public static void d(String tag, Supplier<String> message) {
        if (isLoggable(2)) {
            write(2, Log.DEBUG, tag, message.get(), null);
        }
    }

    public static void debugLazy(String tag, String message) {
        write(2, Log.DEBUG, tag, message, null);
    }

    public static void debugLazy(String tag, Supplier<String> message) {
        if (isLoggable(2)) {
            write(2, Log.DEBUG, tag, message.get(), null);
        }
    }

    public static void debugText(String tag, String message) {
        write(2, Log.DEBUG, tag, message, null);
    }

    public static void debugText(String tag, Supplier<String> message) {
        if (isLoggable(2)) {
            write(2, Log.DEBUG, tag, message.get(), null);
        }
    }

    /**
     * The cause is logged at debug level, so at the default level both the message and its stack
     * trace are dropped.
     */
    public static void debugError(String tag, String message, Throwable cause) {
        write(2, Log.DEBUG, tag, message, cause);
    }

    public static void debugError(String tag, Supplier<String> message, Throwable cause) {
        if (isLoggable(2)) {
            write(2, Log.DEBUG, tag, message.get(), cause);
        }
    }

    /**
     * Goes to the log at debug level, not to standard output.
     */
    public static void print(String tag, String message) {
        write(2, Log.DEBUG, tag, message, null);
    }

    public static void print(String tag, Supplier<String> message) {
        if (isLoggable(2)) {
            write(2, Log.DEBUG, tag, message.get(), null);
        }
    }

    /**
     * Written only at level TRACE (3), for example after forceLogLevel(TRACE), with Android
     * priority VERBOSE.
     */
    public static void trace(String tag, String message) {
        write(3, Log.VERBOSE, tag, message, null);
    }

    public static void trace(String tag, Supplier<String> message) {
        if (isLoggable(3)) {
            write(3, Log.VERBOSE, tag, message.get(), null);
        }
    }

    public static void traceLazy(String tag, String message) {
        write(3, Log.VERBOSE, tag, message, null);
    }

    public static void traceLazy(String tag, Supplier<String> message) {
        if (isLoggable(3)) {
            write(3, Log.VERBOSE, tag, message.get(), null);
        }
    }

    public static void traceText(String tag, String message) {
        write(3, Log.VERBOSE, tag, message, null);
    }

    public static void traceText(String tag, Supplier<String> message) {
        if (isLoggable(3)) {
            write(3, Log.VERBOSE, tag, message.get(), null);
        }
    }

    /**
     * logTrace is the same as trace.
     */
    public static void logTrace(String tag, String message) {
        write(3, Log.VERBOSE, tag, message, null);
    }

    public static void logTrace(String tag, Supplier<String> message) {
        if (isLoggable(3)) {
            write(3, Log.VERBOSE, tag, message.get(), null);
        }
    }

    /**
     * The same as trace, named after the Android VERBOSE priority it uses.
     */
    public static void verbose(String tag, String message) {
        write(3, Log.VERBOSE, tag, message, null);
    }

    public static void verbose(String tag, Supplier<String> message) {
        if (isLoggable(3)) {
            write(3, Log.VERBOSE, tag, message.get(), null);
        }
    }

    /**
     * Short name for verbose(tag, message).
     */
    public static void v(String tag, String message) {
        write(3, Log.VERBOSE, tag, message, null);
    }

    /**
     * As with the other Supplier overloads, get is not called unless the level is TRACE.
     */
    public static void v(String tag, Supplier<String> message) {
        if (isLoggable(3)) {
            write(3, Log.VERBOSE, tag, message.get(), null);
        }
    }

}
