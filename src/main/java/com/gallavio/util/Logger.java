package com.gallavio.util;

/**
 * The application log under its other name: every call goes to LogUtils.
 */
public final class Logger extends LogUtils {

    private Logger() {
    }
}
