package com.gallavio.util;

/**
 * Tells the current time in milliseconds; systemClock() reads the system's.
 */
public interface Clock {

    long now();

    static Clock systemClock() {
        return System::currentTimeMillis;
    }
}
