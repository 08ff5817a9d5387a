/*
 * Builds set intersection and difference as new HashSets copied from left, so neither input set is
 * modified.
 */
package com.gallavio.util;

import java.util.HashSet;
import java.util.Set;

public class SetUtils {
    public static <T> Set<T> intersection(Set<T> left, Set<T> right) {
        Set<T> result = new HashSet<T>(left);
        result.retainAll(right);
        return result;
    }

    public static <T> Set<T> difference(Set<T> left, Set<T> right) {
        Set<T> result = new HashSet<>(left);
        result.removeAll(right);
        return result;
    }
}
