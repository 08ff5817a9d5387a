package com.gallavio.android;

import android.content.Context;

/**
 * The sources' settings kept in the app configuration; reset puts them back to the customization
 * defaults once the user data is deleted (AndroidUserDataDeleter).
 */
public class SourceSetup {

    private final AndroidConfiguration configuration;

    public SourceSetup(Context context, AndroidConfiguration configuration, AndroidCustomization customization) {
        this.configuration = configuration;
    }

    public void reset() {
        configuration.resetSettings();
    }
}
