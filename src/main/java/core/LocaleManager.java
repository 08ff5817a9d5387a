package core;

import java.util.Locale;

/**
 * The locale the story screens format their texts in: the host activity sets the configuration's
 * locale at start and clears the manager when it ends.
 */
public final class LocaleManager {

    private static LocaleManager instance;

    private Locale locale = Locale.getDefault();

    private LocaleManager() {
    }

    public static synchronized LocaleManager getInstance() {
        if (instance == null) {
            instance = new LocaleManager();
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    public synchronized void setLocale(Locale locale) {
        this.locale = locale;
    }
}
