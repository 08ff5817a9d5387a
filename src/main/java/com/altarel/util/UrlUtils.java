package com.altarel.util;

/**
 * Checks on URLs.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /** Whether there is a URL with something in it. */
    public static boolean isPresent(URL url) {
        return url != null && url.asString() != null && !url.asString().isEmpty();
    }
}
