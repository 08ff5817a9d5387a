package com.gallavio.client.controller;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Origins whose sources must not be refreshed (for example after a quota change).
 */
public class SourceBlocker {

    private final Set<String> blockedOrigins = new HashSet<String>();

    public synchronized void block(String origin) {
        blockedOrigins.add(origin);
    }

    public synchronized void unblock(String origin) {
        blockedOrigins.remove(origin);
    }

    /** True when any of the given origins is blocked. */
    public synchronized boolean isBlocked(Collection<String> origins) {
        for (String origin : origins) {
            if (blockedOrigins.contains(origin)) {
                return true;
            }
        }
        return false;
    }
}
