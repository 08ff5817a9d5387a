package com.gallavio.util;

/**
 * Time spans between two instants given in milliseconds.
 */
public class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Whole seconds from {@code fromMillis} to {@code toMillis}; negative when {@code toMillis} is
     * earlier.
     */
    public static long elapsed(long fromMillis, long toMillis) {
        return (toMillis - fromMillis) / 1000;
    }
}
