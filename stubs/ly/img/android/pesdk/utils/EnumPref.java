// Stand-in for the IMG.LY SDK's EnumPref (outside code): an enum constant kept in SharedPreferences
// by its name.
package ly.img.android.pesdk.utils;

public class EnumPref<E extends Enum<E>> {
    private final PrefManger.PrefConfig config;

    public EnumPref(PrefManger.PrefKey key) {
        this.config = key.getConfig();
    }

    @SuppressWarnings("unchecked")
    public E get() {
        E defaultValue = (E) config.defaultValue;
        String name = PrefManger.preferences().getString(config.key, defaultValue.name());
        return Enum.valueOf(defaultValue.getDeclaringClass(), name);
    }

    public void set(E value) {
        PrefManger.preferences().edit().putString(config.key, value.name()).apply();
    }
}
