package com.gallavio.util;

/**
 * Normalizes strings; a null input gives null.
 */
public class StringNormalizer {

    public static String normalize(String string) {
        // Null is returned before delegating, so the normalizer never receives null.
        if(string == null)
            return null;

        return Normalizer.INSTANCE.normalize(string);
    }
}
