/*
 * Reads the installed applications from PackageManager and exposes them as RxJava streams: every
 * app as AppEntry (package name plus label), only non-system apps, or a single app's icon. The
 * queries run only when a caller subscribes.
 */
package com.gallavio.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.gallavio.util.smsbackup.AppEntry;

import io.reactivex.Single;
import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.schedulers.Schedulers;

/**
 * Helper class that provides methods to load information about installed apps
 */
public class InstalledAppsLoader {

    /**
     * Maps every installed app to an AppEntry and collects them into one list. No scheduler is
     * set, so the work runs on the subscribing thread.
     */
    public static Single<ArrayList<AppEntry>> loadAllApps(Context context) {
        PackageManager packageManager = context.getPackageManager();

        return installedAppsObservable(context)
                .map(app -> mapToAppEntry(packageManager, app))
                .collect(ArrayList::new, ArrayList::add);
    }

    /**
     * Same pipeline as loadAllApps, with system apps filtered out before mapping.
     */
    public static Single<ArrayList<AppEntry>> loadUserApps(Context context) {
        PackageManager packageManager = context.getPackageManager();

        return installedAppsObservable(context)
                .filter(InstalledAppsLoader::isUserApp)
                .map(app -> mapToUserAppEntry(packageManager, app))
                .collect(ArrayList::new, ArrayList::add);
    }

    /**
     * Runs the icon lookup on the io scheduler. An unknown package name ends in an error, not an
     * empty Maybe.
     */
    public static Maybe<Drawable> loadAppIcon(Context context, String packageName) {

        return Maybe.fromCallable(() -> getAppIcon(context, packageName))
                .subscribeOn(Schedulers.io());
    }

    private static AppEntry toAppEntry(ApplicationInfo app, PackageManager packageManager) {
        return new AppEntry(app.packageName, packageManager.getApplicationLabel(app).toString());
    }

    /**
     * An app counts as a user app when its FLAG_SYSTEM bit is clear.
     */
    private static boolean isUserApp(ApplicationInfo app) {
        return (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    /**
     * fromCallable defers the PackageManager query until subscription; flatMap then emits each
     * ApplicationInfo on its own.
     */
    private static Observable<ApplicationInfo> installedAppsObservable(Context context) {
        PackageManager packageManager = context.getPackageManager();

        return Observable.fromCallable(() -> getInstalledApplications(packageManager))
                .flatMap(Observable::fromIterable);
    }

    private static List getInstalledApplications(
            PackageManager packageManager) throws Exception {
        return packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
    }

    private static AppEntry mapToAppEntry(PackageManager packageManager,
            ApplicationInfo app) throws Exception {
        return toAppEntry(app, packageManager);
    }

    private static Drawable getAppIcon(Context context,
            String packageName) throws Exception {
        return context.getPackageManager().getApplicationIcon(packageName);
    }

    private static AppEntry mapToUserAppEntry(PackageManager packageManager,
            ApplicationInfo app) throws Exception {
        return toAppEntry(app, packageManager);
    }
}
