package com.gallavio.functional;

import java.io.Serializable;

import functional.Supplier;

/**
 * A {@link Supplier} that is also {@link Serializable}.
 */
public interface SerializableSuppleir<T> extends Supplier<T>, Serializable {

    /**
     * Lambdas converted to this interface are serializable because the interface extends
     * Serializable.
     */
    @Override
    T get();
}
