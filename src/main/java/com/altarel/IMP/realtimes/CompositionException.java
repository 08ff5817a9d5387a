package com.altarel.IMP.realtimes;

/**
 * A composition's producer failed: which producer, and its error code (what) and detail (extra).
 */
public class CompositionException extends Exception {

    public CompositionException(String producer, int what, long extra) {
        super(producer + " failed: what=" + what + " extra=" + extra);
    }
}
