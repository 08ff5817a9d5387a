package com.altarel.util;

/**
 * Whether the user unlocked the app's paid features (collages of cloud items, their media
 * edits). Nothing unlocks them in this build: the purchase isn't part of it.
 */
public final class UnlockState {

    private static final UnlockState instance = new UnlockState();

    private boolean unlocked;

    private UnlockState() {
    }

    public static UnlockState getInstance() {
        return instance;
    }

    public synchronized boolean isUnlocked() {
        return unlocked;
    }
}
