package functional;

/**
 * Supplies a value on demand, e.g. a log message built only when its level is enabled.
 */
public interface Supplier<T> {
    T get();
}
