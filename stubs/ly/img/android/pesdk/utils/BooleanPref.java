// Stand-in for the IMG.LY SDK's BooleanPref (outside code): a boolean kept in SharedPreferences.
package ly.img.android.pesdk.utils;

public class BooleanPref {
    private final PrefManger.PrefConfig config;

    public BooleanPref(PrefManger.PrefKey key) {
        this.config = key.getConfig();
    }

    public boolean get() {
        return PrefManger.preferences().getBoolean(config.key, (Boolean) config.defaultValue);
    }

    public void set(boolean value) {
        PrefManger.preferences().edit().putBoolean(config.key, value).apply();
    }
}
