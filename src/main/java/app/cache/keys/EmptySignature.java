/*
 * Singleton cache key with no content: its updateDigest adds no bytes, and getInstance returns the
 * one eagerly created instance.
 */
package app.cache.keys;

import java.security.MessageDigest;

import cache.CacheKey;

public final class EmptySignature implements CacheKey {
    private static final EmptySignature instance = new EmptySignature();

    private EmptySignature() {
    }

    public static EmptySignature getInstance() {
        return instance;
    }

    /**
     * Leaves the digest unchanged, so this key adds nothing to a combined hash.
     */
    @Override
    public void updateDigest(MessageDigest messageDigest) {
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
