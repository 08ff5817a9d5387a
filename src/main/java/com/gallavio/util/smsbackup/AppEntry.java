package com.gallavio.util.smsbackup;

import java.io.Serializable;

/**
 * One installed app in an app list backup: its package name and its label. Two entries are the
 * same app when their package names match.
 */
public class AppEntry implements Serializable {

    private final String packageName;
    private final String applicationName;

    public AppEntry(String packageName, String applicationName) {
        this.packageName = packageName;
        this.applicationName = applicationName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return packageName.equals(((AppEntry) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }
}
