// Stand-in for the IMG.LY SDK's preference helper (outside code): values kept in the app's
// SharedPreferences under a key, with a default.
package ly.img.android.pesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import ly.img.android.BitmapUtils;

public final class PrefManger {
    private static final String PREFERENCES_NAME = "imgly_preferences";

    private PrefManger() {
    }

    /**
     * A preference, named by its config.
     */
    public interface PrefKey {
        PrefConfig getConfig();
    }

    public static final class PrefConfig {
        final String key;
        final Object defaultValue;

        public PrefConfig(String key, Object defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }
    }

    static SharedPreferences preferences() {
        return BitmapUtils.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
