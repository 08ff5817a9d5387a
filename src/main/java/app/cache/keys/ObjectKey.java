/*
 * Cache key that wraps a non-null object. The object's toString text, encoded with
 * CacheKey.CHARSET, goes into the digest, while equals and hashCode use the wrapped object's own.
 */
package app.cache.keys;

import java.security.MessageDigest;

import cache.CacheKey;
import com.google.common.base.Preconditions;

public final class ObjectKey implements CacheKey {
    private final Object object;

    public ObjectKey(Object object) {
        // Rejects null when the key is built, so the later toString, equals and hashCode calls on
        // object need no null checks.
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        messageDigest.update(this.object.toString().getBytes(CacheKey.CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            return this.object.equals(((ObjectKey) o).object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{object=" + this.object + '}';
    }
}
