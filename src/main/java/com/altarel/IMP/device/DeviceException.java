package com.altarel.IMP.device;

/**
 * A device could not answer a request (bad URL, missing item, server error).
 */
public class DeviceException extends Exception {

    public DeviceException(String message) {
        super(message);
    }

    public DeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
