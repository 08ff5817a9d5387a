package com.google.firebase.inappmessaging.dagger.internal;

/**
 * Stand-in for the Dagger Factory type that Firebase In-App Messaging's SDK (not served) carries
 * shaded: a provider that its generated factories implement.
 */
public interface Factory<T> extends javax.inject.Provider<T> {
}
