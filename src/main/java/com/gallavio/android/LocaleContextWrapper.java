/*
 * Builds a Context whose resources use the locale chosen in the app's localization, and also makes
 * that locale the JVM default.
 */
package com.gallavio.android;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import com.gallavio.client.controller.Controller;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setLocaleApi24(Configuration config, Locale targetLocale) {
        config.setLocale(targetLocale);
    }

    @SuppressWarnings("deprecation")
    public static void setLocaleLegacy(Configuration config, Locale targetLocale) {
        config.locale = targetLocale;
    }

    /**
     * The locale comes from the controller's source manager, which must be an AndroidLocalization
     * or the cast throws. API 24 and above use setLocale; older versions set the deprecated locale
     * field.
     */
    public static ContextWrapper wrapWithLocale(Context baseContext) {
        Configuration configuration = baseContext.getResources().getConfiguration();
        Locale localeToSwitchTo = ((AndroidLocalization) Controller.getInstance().getSourceManager()).getLocale();
        Locale.setDefault(localeToSwitchTo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setLocaleApi24(configuration, localeToSwitchTo);
        } else {
            setLocaleLegacy(configuration, localeToSwitchTo);
        }
        Context context = baseContext.createConfigurationContext(configuration);
        return new LocaleContextWrapper(context);
    }

}
