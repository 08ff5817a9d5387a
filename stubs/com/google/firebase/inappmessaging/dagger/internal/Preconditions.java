package com.google.firebase.inappmessaging.dagger.internal;

/**
 * Stand-in for the Dagger Preconditions that Firebase In-App Messaging's SDK (not served) carries
 * shaded: the null check of its generated @Provides factories.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }
}
