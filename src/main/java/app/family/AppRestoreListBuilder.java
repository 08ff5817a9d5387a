/*
 * Combines two asynchronous lists of app entries into a sorted array of UI items. Each item is
 * marked by whether its entry also appears in the second list. observeEntries zips the two Singles
 * and hands both lists to buildUiEntries, subscribing on the io scheduler.
 */
package app.family;

import com.gallavio.util.smsbackup.AppEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public class AppRestoreListBuilder {

    private Single<ArrayList<AppEntry>> appEntriesSingle;
    private Single<ArrayList<AppEntry>> restoredAppsSingle;

    public static class AppItem {
        private final String name;
        private final String packageName;
        private final boolean installed;

        public AppItem(String name, String packageName, boolean installed) {
            this.name = name;
            this.packageName = packageName;
            this.installed = installed;
        }

        public String getName() {
            return name;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isInstalled() {
            return installed;
        }
    }

    public AppRestoreListBuilder(Single<ArrayList<AppEntry>> appEntriesSingle, Single<ArrayList<AppEntry>> restoredAppsSingle) {
        this.appEntriesSingle = appEntriesSingle;
        this.restoredAppsSingle = restoredAppsSingle;
    }

    /**
     * Emits once both Singles succeed; an error from either one is passed to the subscriber
     * instead.
     */
    public Single<AppItem[]> observeEntries() {
        return
                appEntriesSingle
                        .zipWith(restoredAppsSingle,(List<AppEntry> allApps, ArrayList<AppEntry> installedApps) -> buildUiEntries(allApps, installedApps))
                        .subscribeOn(Schedulers.io());
    }

    private AppItem[] buildUiEntries(List<AppEntry> allApps, List<AppEntry> installedApps) {
        ArrayList<AppItem> entries = new ArrayList<>();
        for(AppEntry appEntry : allApps) {
            // Membership relies on AppEntry equality and a linear search for each entry, so the
            // cost grows with the product of the two list sizes.
            boolean isInstalled = installedApps.contains(appEntry);
            AppItem i = new AppItem(appEntry.getApplicationName(),appEntry.getPackageName(), isInstalled);
            entries.add(i);
        }

        Collections.sort(entries, AppItemComparator.INSTANCE);

        AppItem[] uiEntries = new AppItem[entries.size()];
        return entries.toArray(uiEntries);
    }

    private static class AppItemComparator implements Comparator<AppItem> {
        private static AppItemComparator INSTANCE = new AppItemComparator();
        @Override
        public int compare(AppItem a, AppItem othr) {
            // Entries that are not installed sort first, because comparing a non-installed item
            // with an installed one gives -1. Equal states fall back to name order. So a
            // non-installed 'Zoo' precedes an installed 'Atlas', while the installed 'Atlas' and
            // 'Bee' keep alphabetical order.
            int i = a.installed == othr.installed ? 0 : (a.installed ? 1:-1);
            return i == 0 ? a.getName().compareTo(othr.getName()) : i;
        }
    }

}
