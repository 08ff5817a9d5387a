/*
 * Reports facts about the running app and device to ClientInfo callers. It reads the package
 * manager, the Build constants, secure settings and the current configuration on every call and
 * caches nothing. getUserAgent builds its string from the other getters, so changing one of them
 * also changes the user agent.
 */
package androidimpl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

import app.platform.ClientInfo;

/**
 * What the app tells about itself and the Android device it runs on.
 */
public class ClientInfoImpl implements ClientInfo {

    private final Context context;

    public ClientInfoImpl(Context context) {
        this.context = context;
    }

    @Override
    public String getAppVersion() {
        try {
            // Reads the versionName of this app's own package. If the package manager cannot find
            // it, the version is an empty string, and the user agent then shows an empty version.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public String getUserAgent() {
        // The result has the form "<package>/<version> (Android <release>; <manufacturer>
        // <model>)".
        return context.getPackageName() + "/" + getAppVersion() + " (" + getPlatform() + " " + getOsVersion()
                + "; " + getManufacturer() + " " + getModel() + ")";
    }

    @Override
    public String getDeviceId() {
        // Reads ANDROID_ID from the secure settings on each call.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public boolean isTablet() {
        // The masked size class is compared by order, so large and xlarge screens count as
        // tablets. Small, normal and undefined sizes do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** An Android device is a mobile client. */
    @Override
    public boolean isDesktop() {
        return false;
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getPlatform() {
        return "Android";
    }

    @Override
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getStoragePath() {
        return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
