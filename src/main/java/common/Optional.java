/*
 * Null marks absence, so a present Optional never holds null: empty() returns the one shared EMPTY
 * instance, of rejects null, and ofNullable and map make new instances only for present values. A
 * mapper that returns null in map therefore yields empty.
 */
package common;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A value that may be absent.
 */
public final class Optional<T> {

    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    /**
     * The cast is sound because EMPTY holds no T, whatever T is.
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(Objects.requireNonNull(value));
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        return value == null ? empty() : ofNullable(mapper.apply(value));
    }

    public <U> Optional<U> flatMap(Function<? super T, Optional<U>> mapper) {
        // Unlike map, the mapper's Optional is returned as is; a null result throws
        // NullPointerException.
        return value == null ? empty() : Objects.requireNonNull(mapper.apply(value));
    }

    public Optional<T> filter(Predicate<? super T> predicate) {
        // An empty Optional is returned unchanged without calling the predicate.
        return value == null || predicate.test(value) ? this : empty();
    }

    @Override
    public boolean equals(Object o) {
        // Compares values only, so any two empty Optionals are equal whatever their type
        // parameter.
        return o instanceof Optional && Objects.equals(value, ((Optional<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "Optional.empty" : "Optional[" + value + "]";
    }
}
