/*
 * Holds two final references; getFirst and first return the same field, as do getSecond and
 * second, and toString prints "(a, b)" with a null shown as "null".
 */
package com.gallavio.util;

/**
 * Two values held together.
 */
public class Pair<F, S> {

    private final F first;
    private final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    public F first() {
        return first;
    }

    public S second() {
        return second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
