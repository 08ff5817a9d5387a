package com.gallavio.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * This filter rejects input containing surrogates.
 * It completely removes the entered text if it contains any surrogate.
 */
public class SurrogateCharFilter {
    public static final InputFilter surrogateFilter = (source, start, end, dest, dstart, dend) ->
            filterSurrogates(source, start, end, dest, dstart, dend);

    private static CharSequence filterSurrogates(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            int type = Character.getType(source.charAt(i));
            // Rejects the whole inserted chunk if any char is a surrogate, which excludes
            // characters outside the Basic Multilingual Plane.
            if (type == Character.SURROGATE) {
                return "";
            }
        }
        // Under the InputFilter contract, null keeps the input unchanged.
        return null;
    }
}
