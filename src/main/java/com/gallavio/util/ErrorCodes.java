/*
 * Reports whether a status code is one of five fixed negative codes that count as recoverable.
 */
package com.gallavio.util;

public class ErrorCodes {
    public static boolean isRecoverableError(int statusCode) {
        return statusCode == -6 ||
                statusCode == -11 ||
                statusCode == -2 ||
                statusCode == -7 ||
                statusCode == -8;
    }
}
