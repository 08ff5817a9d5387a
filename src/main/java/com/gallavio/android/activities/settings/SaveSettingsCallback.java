package com.gallavio.android.activities.settings;

/**
 * Told by a settings tab when applying its settings has finished.
 */
public interface SaveSettingsCallback {

    void onSaveComplete(boolean success);
}
