/*
 * Stand-in for the RealTimes SDK's licence-key error (the SDK can't be had).
 */
package com.altarel.realtimes;

public class InvalidSDKKeyException extends RealTimesException {

    public InvalidSDKKeyException(String message) {
        super(message);
    }
}
