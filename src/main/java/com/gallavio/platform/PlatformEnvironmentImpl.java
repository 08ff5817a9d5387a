/*
 * Holds the Android context and database name that the platform layer reads, and exposes fixed
 * values: the device maker and the file provider authority. init must run before getContext,
 * getDbName or getCacheDirPath. Until it does, those getters throw IllegalStateException rather
 * than return null.
 */
package com.gallavio.platform;

import android.content.Context;
import android.os.Build;

import app.platform.PlatformEnvironment;

import com.gallavio.android.ViewUtils;

/**
 * Android implementation of PlatformEnvironment
 */
public class PlatformEnvironmentImpl implements PlatformEnvironment {
    private Context context;
    private String dbName;

    @Override
    public String getCacheDirPath() {
        // Needs init to have run.
        return ViewUtils.getCacheDirPath(getContext());
    }

    @Override
    public String getManufacturer() {
        // Read from the build constants, so it does not depend on init.
        return Build.MANUFACTURER;
    }

    @Override
    public String getFileProviderAuthority() {
        // It's the authority name
        return "com.gallavio.zefiro.fileprovider";
    }

    public Context getContext() {
        if (context == null) {
            throw new IllegalStateException("Context is null. Make sure the init method is called first");
        }

        return context;
    }

    public String getDbName() {
        if (dbName == null) {
            throw new IllegalStateException("dbName is null. Make sure the init method is called first");
        }
        return dbName;
    }

    /**
     * A null for either argument leaves that getter throwing as it did before init. Calling init
     * again replaces both values.
     */
    public void init(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
    }
}
