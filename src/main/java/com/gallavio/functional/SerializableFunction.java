package com.gallavio.functional;

import java.io.Serializable;

import app.function.PlanFunction;

/**
 * A {@link PlanFunction} that is also {@link Serializable}.
 */
public interface SerializableFunction<T, R> extends PlanFunction<T, R>, Serializable {
    /**
     * Lambdas converted to this interface are serializable because the interface extends
     * Serializable.
     */
    @Override
    R apply(T t);
}
