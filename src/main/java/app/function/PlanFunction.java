package app.function;

/**
 * Turns a plan (or other value) into a result, e.g. the purchase of a plan or its name.
 */
public interface PlanFunction<T, R> {
    R apply(T value);
}
