/*
 * Holds, in final fields, one entry on a configuration page: an icon from the Icon enum, a title,
 * a click listener, and whether a badge is shown.
 */
package com.gallavio.client.controller;

import android.view.View;

public class ConfigurationPageEntry {
    public enum Icon {
        call_log, app_list, settings, help, about, contacts, sms, privacy
    }

    private final Icon icon;
    private final String title;
    private final View.OnClickListener listener;
    private final boolean badge;

    public ConfigurationPageEntry(Icon icon, String title, View.OnClickListener listener) {
        // Entries built without the flag get no badge.
        this(icon, title, listener, false);
    }

    public ConfigurationPageEntry(Icon icon, String title, View.OnClickListener listener, boolean badge) {
        this.icon = icon;
        this.title = title;
        this.listener = listener;
        this.badge = badge;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public boolean isBadge() {
        return badge;
    }

    @Override
    public String toString() {
        // Returns the title, so anything that renders the entry through toString shows that text.
        return title;
    }
}
