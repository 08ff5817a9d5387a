package app.transfer;

/**
 * Turns a queue entry into the task that transfers it; null when the item no longer exists.
 */
public interface ItemConverter<T, S> {
    T map(S pending);
}
