package carousel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the intro carousel has been seen through to its end.
 */
public class IntroPreferences {

    private static final String PREFS_NAME = "intro_preferences";
    private static final String KEY_FIRST_RUN = "first_run";

    private final SharedPreferences preferences;

    public IntroPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * True until the carousel's last page has been shown once.
     */
    public boolean isFirstRun() {
        return preferences.getBoolean(KEY_FIRST_RUN, true);
    }

    public void setFirstRunDone() {
        preferences.edit().putBoolean(KEY_FIRST_RUN, false).apply();
    }
}
