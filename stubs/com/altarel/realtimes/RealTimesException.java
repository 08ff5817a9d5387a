/*
 * Stand-in for the RealTimes SDK's error (the SDK can't be had): what its entry points throw when
 * they refuse a call, a refused licence key among them.
 */
package com.altarel.realtimes;

public class RealTimesException extends Exception {

    public RealTimesException(String message) {
        super(message);
    }
}
