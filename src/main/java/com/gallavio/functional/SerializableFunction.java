package com.gallavio.functional;

import java.io.Serializable;

import functions.Function;

/**
 * A {@link Function} that is also {@link Serializable}.
 */
public interface SerializableFunction<T, R> extends Function<T, R>, Serializable {
    /**
     * Lambdas converted to this interface are serializable because the interface extends
     * Serializable.
     */
    @Override
    R apply(T t);
}
