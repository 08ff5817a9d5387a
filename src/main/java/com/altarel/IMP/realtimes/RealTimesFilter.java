package com.altarel.IMP.realtimes;

/**
 * The colour filters a story or animation is rendered with; ORIGINAL leaves the colours as they
 * are.
 */
public enum RealTimesFilter {
    ORIGINAL,
    LIVELY_WARM,
    LIVELY_FRESH,
    INSTANT,
    NOSTALGIA,
    POSTER,
    NOIR,
    SEPIA,
    AZURE,
    SURREAL
}
