package com.adjust.sdk;

/**
 * Stand-in for the Adjust SDK's log levels.
 */
public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPPRESS
}
