package features;

import com.altarel.IMP.ui.application.AppState;
import com.gallavio.zefiro.R;

import settings.Preferences;

/**
 * Switches of the story features, read from the preferences.
 */
public final class FeatureFlags {

    private static final FeatureFlags instance = new FeatureFlags();

    private FeatureFlags() {
    }

    public static FeatureFlags getInstance() {
        return instance;
    }

    /** Stories are kept on the removable storage (SD card); off unless turned on. */
    public boolean isEnabled() {
        return Preferences.getBoolean("feature_sd_card_storage", false);
    }

    /** Streams at the higher bitrate (4900 instead of 2300 kbit/s); off unless turned on. */
    public boolean isHighBitrateEnabled() {
        return Preferences.getBoolean("feature_high_bitrate", false);
    }

    /** Restricted builds offer no select, delete or transfer actions; off unless turned on. */
    public boolean isRestricted() {
        return Preferences.getBoolean("feature_restricted", false);
    }

    /** The device has a large screen (a tablet), as the app's isTablet resource tells. */
    public boolean isLargeScreen() {
        return AppState.getInstance().getApplication().getResources().getBoolean(R.bool.isTablet);
    }

    /** Grids use fewer, larger columns (the story scenes: 2 instead of 3); off unless turned on. */
    public boolean isCompactLayout() {
        return Preferences.getBoolean("feature_compact_layout", false);
    }
}
