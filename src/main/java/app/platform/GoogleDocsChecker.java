/*
 * Checks whether the Google Docs app is installed and enabled by looking up its package through
 * the Android PackageManager. A package that is not installed counts as not enabled.
 */
package app.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class GoogleDocsChecker implements GoogleDocsEnabledCheck {

    private final Context context;

    public GoogleDocsChecker(Context context) {
        this.context = context;
    }

    private boolean isAppEnabled(String packageName, PackageManager pm) {
        boolean b;

        try {
            // Flags 0 requests no extra metadata, because only the enabled field is read.
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            b = appInfo.enabled;

        } catch (PackageManager.NameNotFoundException e) {
            // A missing package throws NameNotFoundException, which is turned into false rather
            // than an error.
            b = false;
        }

        return b;
    }

    @Override
    public boolean isGoogleDocsEnabled() {
        return isAppEnabled("com.google.android.apps.docs", context.getPackageManager());
    }
}
