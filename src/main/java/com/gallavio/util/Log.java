package com.gallavio.util;

/**
 * The application log under its other name: every call goes to LogUtils.
 */
public final class Log extends LogUtils {

    private Log() {
    }
}
