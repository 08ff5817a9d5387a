package option;

import a3.j_2;

import java.security.MessageDigest;

/**
 * A key/value pair with a default value, whose key can be added to a {@link MessageDigest}
 * through an {@link Updater}.
 */
public final class Option<T> {
    /**
     * One shared updater that ignores its input, so options built without an updater add nothing
     * to a digest.
     */
    private static final Updater<Object> NO_OP_UPDATER = new Updater<Object>() {
        @Override
        public void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
            // Do nothing.
        }
    };
    
    private final T value;
    private final Updater<T> updater;
    private final String key;
    /**
     * Encoded lazily and cached. Volatile so other threads see the array once it is written. Two
     * threads may both encode it, but they produce equal bytes from the same key and charset.
     */
    private volatile byte[] keyBytes;

    public static <T> Option<T> of(String key, T value, Updater<T> updater) {
        return new Option<T>(key, value, updater);
    }

    private Option(String key, T value, Updater<T> updater) {
        this.key = j_2.b(key);
        this.value = value;
        this.updater = j_2.d(updater);
    }

    @SuppressWarnings("unchecked")
    private static <T> Updater<T> getNoOpUpdater() {
        // The cast is unchecked, but it cannot fail at use because the no-op updater never reads
        // the value.
        return (Updater<T>) NO_OP_UPDATER;
    }

    /**
     * Encodes the key once on first use and reuses the cached bytes after that.
     */
    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = key.getBytes(Key.CHARSET);
        }
        return keyBytes;
    }

    /**
     * Returns an {@link Option} with the given key and no value.
     */
    public static <T> Option<T> withKey(String key) {
        return new Option<T>(key, null /*value*/, Option.<T>getNoOpUpdater());
    }

    /**
     * Returns an {@link Option} with the given key, value and no special updater.
     */
    public static <T> Option<T> withValue(String key, T value) {
      return new Option(key, value, Option.<T>getNoOpUpdater());
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash depend only on the key. Two options with the same key but different
        // defaults or updaters are interchangeable as map keys.
        if (other instanceof Option) {
            Option<?> otherOption = (Option<?>) other;
            return key.equals(otherOption.key);
        }
        return false;
    }

    /**
     * Feeds the supplied value, not this option's default, together with the cached key bytes.
     */
    public void update(T value, MessageDigest digest) {
        updater.update(getKeyBytes(), value, digest);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        // Only the key is shown; the default value is left out.
        return "Option{" + "key='" + key + '\'' +'}';
    }

    /**
     * A callback that adds the key and value of an {@link Option} to a digest.
     *
     * @param <T> The type of value of the {@link Option}.
     */
    public interface Updater<T> {

        /**
         * Updates the given digest.
         *
         * @param key           The key of the {@link Option} in bytes.
         * @param value         The value to add to the digest.
         * @param messageDigest The {@link MessageDigest} to update.
         */
        void update(byte[] key, T value, MessageDigest messageDigest);
    }
}
