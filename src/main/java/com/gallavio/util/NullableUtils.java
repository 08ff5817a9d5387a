package com.gallavio.util;

import common.Optional;

/**
 * Turns an Optional into a value that is null when the Optional is empty.
 */
public final class NullableUtils {

    private NullableUtils() {
    }

    public static <T> T nullable(Optional<T> optional) {
        return optional.orElse(null);
    }

    public static <T> T orNull(Optional<T> optional) {
        return optional.orElse(null);
    }
}
