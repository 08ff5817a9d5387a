/*
 * Holds option values keyed by Option, where two options with the same key string are equal. It
 * feeds every stored entry into a MessageDigest through each option's own updater.
 */
package option;

import java.security.MessageDigest;

public final class Options implements Key {
    private final androidx.collection.a_2<Option<?>, Object> values = new a3.b_2<>();

    @SuppressWarnings("unchecked")
    private static <T> void updateEntry(Option<T> option, Object value, MessageDigest messageDigest) {
        // The unchecked cast relies on set having stored a value of the option's type.
        option.update((T) value, messageDigest);
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        for (int i = 0; i < values.size(); i++) {
            updateEntry(values.i(i), values.m(i), messageDigest);
        }
    }

    public <T> T get(Option<T> option) {
        // containsKey is checked first so that a value explicitly set to null is returned as null
        // instead of the option's default.
        return values.containsKey(option) ? (T) values.get(option) : option.getValue();
    }

    public void putAll(Options options) {
        values.j(options.values);
    }

    public <T> Options set(Option<T> option, T value) {
        values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
