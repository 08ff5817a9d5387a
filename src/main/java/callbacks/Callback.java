package callbacks;

/**
 * Receives one value, e.g. the item a list row reports when it is tapped.
 */
public interface Callback<T> {

    void accept(T value);
}
