/*
 * Turns preference changes into a stream of keys: each subscription to observeChanges registers
 * its own listener on the shared preferences and removes it when the subscription is disposed. The
 * enabled flag is read at every change, so setEnabled turns emission on or off for streams that
 * are already subscribed.
 */
package com.gallavio.util.rx;

import android.content.SharedPreferences;

import io.reactivex.Observable;

/**
 * The configuration's preferences as Rx streams: observeChanges emits the key of each changed
 * preference while enabled.
 */
public class RxConfiguration {

    private final SharedPreferences preferences;
    /**
     * False until setEnabled(true), so changes made before that are dropped, not buffered.
     */
    private boolean enabled;

    private RxConfiguration(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static RxConfiguration create(SharedPreferences preferences) {
        return new RxConfiguration(preferences);
    }

    public RxConfiguration setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Observable<String> observeChanges() {
        return Observable.create(emitter -> {
            SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> {
                if (enabled) {
                    emitter.onNext(key);
                }
            };
            preferences.registerOnSharedPreferenceChangeListener(listener);
            emitter.setCancellable(() -> preferences.unregisterOnSharedPreferenceChangeListener(listener));
        });
    }
}
