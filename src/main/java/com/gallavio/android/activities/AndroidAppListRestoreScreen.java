/*
 * Lists the apps of a backed-up snapshot and marks each one as installed or not on this device.
 * onStart reads the snapshot passed under "PARAM_RESTORE_APPLICATIONS" and pairs its entries with
 * the installed-app list in AppRestoreListBuilder. While subscribed it shows a loading view, then
 * switches to the list when entries arrive on the main thread. onStop clears the lifecycle
 * subscriptions, so every start loads again. Each row loads its icon asynchronously, and tapping a
 * row opens that app's store page.
 */
package com.gallavio.android.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.family.AppRestoreListBuilder;
import app.family.AppRestoreListBuilder.AppItem;

import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.android.InstalledAppsLoader;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.smsbackup.AppEntry;
import com.gallavio.zefiro.R;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import schedulers.MainThreadScheduler;

import java.util.ArrayList;

/**
 * Activity listing the applications of a backed up snapshot
 */
public class AndroidAppListRestoreScreen extends ScreenBasicFragmentActivity {
    
    /**
     * Kept after the first inflation so that later onStart calls don't add a second header to the
     * list.
     */
    private View headerView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_app_list_restore);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        ListView view = (ListView) findViewById(R.id.applist_listview);
        // The launching intent must carry the snapshot under this key; without extras, getExtras
        // returns null and this line throws.
        AppListSnapshot restoreSnapshot = (AppListSnapshot) getIntent().getExtras().getSerializable("PARAM_RESTORE_APPLICATIONS");
        Single restoreApps = Single.just(restoreSnapshot.getEntries());
        Single<ArrayList<AppEntry>> installedApps = InstalledAppsLoader.loadAllApps(this);
        
        AppRestoreListBuilder builder = new AppRestoreListBuilder(restoreApps, installedApps);
        // onLoadingStarted runs when the subscription begins, and the entries are rendered on the
        // main thread because they touch views.
        getLifecycleDisposable().add(builder
                .observeEntries()
                .observeOn(MainThreadScheduler.get())
                .doOnSubscribe(this::onLoadingStarted)
                .subscribe(entries -> onEntriesLoaded(view, entries)));
        // The listener is set on every start; setting it again replaces the earlier one.
        view.setOnItemClickListener((parent, v, position, id) -> onItemClicked(parent, v, position, id));
    }
        
    @Override
    protected void onStop() {
        super.onStop();
        // Clearing here pairs with the subscription made in onStart, so a stopped activity stops
        // receiving entries and the next start rebuilds the list.
        getLifecycleDisposable().clear();
    }

    private void showLoading() {
        findViewById(R.id.applist_loading).setVisibility(View.VISIBLE);
        // INVISIBLE keeps the list's layout space while it is hidden, whereas showList removes the
        // loading view with GONE.
        findViewById(R.id.applist_listview).setVisibility(View.INVISIBLE);
    }

    private void showList() {
        findViewById(R.id.applist_loading).setVisibility(View.GONE);
        findViewById(R.id.applist_listview).setVisibility(View.VISIBLE);
    }
 
    private void onLoadingStarted(Disposable disposable) throws Exception {
        showLoading();
    }
    
    private void onEntriesLoaded(ListView listView, AppItem[] entries) throws Exception {
        showList();
        // Guards against adding the header again when entries load on a later start.
        if (headerView == null) {
            headerView = getLayoutInflater().inflate(R.layout.applist_listview_header, null);
            // The header is added as not selectable, so tapping it does nothing, but it still
            // shifts the row positions the click listener receives.
            listView.addHeaderView(headerView, null, false);
        }
        listView.setAdapter(new AppEntryAdapter(this, entries));
    }
    
    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // parent.getAdapter() is ListView's header-wrapping adapter, so this position maps to the
        // right AppItem even with the header in place.
        AppItem item = (AppItem) parent.getAdapter().getItem(position);
        openInStore(item);
    }
    
    private void openInStore(AppItem item) {
        try {
            // Tries the store app's market URI first. If no activity can handle it, the https Play
            // Store page for the same package is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + item.getPackageName())));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + item.getPackageName())));
        }    
    }
    
    private static class AppEntryAdapter extends ArrayAdapter<AppItem> {

        public AppEntryAdapter(Context context, AppItem[] items) {
            super(context, R.layout.lay_applist_entry, items);
        }
        
        private static void setDefaultIcon(ImageView icon, Throwable t) throws Exception {
            icon.setImageResource(android.R.drawable.sym_def_app_icon);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppItem item = getItem(position);

            // Reuses the recycled row when there is one, and inflates a new row only when there
            // isn't.
            convertView = (convertView != null) ? convertView : LayoutInflater.from(getContext())
                    .inflate(R.layout.lay_applist_entry, parent, false);
            ImageView icon = (ImageView) convertView.findViewById(R.id.applist_entry_icon);
            // The icon's tag holds the Disposable of the icon load started for this view earlier.
            // Disposing it stops a load for a different app from setting this icon after the row
            // has been recycled.
            Object previousLoad = icon.getTag();
            if (previousLoad instanceof Disposable) {
                ((Disposable) previousLoad).dispose();
            }
            // The new load's Disposable is stored as the tag for the next recycle. Any load
            // failure shows the platform's default app icon.
            icon.setTag(InstalledAppsLoader.loadAppIcon(getContext(), item.getPackageName())
                    .observeOn(MainThreadScheduler.get())
                    .subscribe(icon::setImageDrawable, t -> setDefaultIcon(icon, t)));
            ((TextView) convertView.findViewById(R.id.applist_entry_title)).setText(item.getName());
            // isInstalled picks which localized status key is shown under the app name.
            String state = item.isInstalled() ? "applist_restore_installed" : "applist_restore_uninstalled";
            ((TextView) convertView.findViewById(R.id.applist_entry_state)).setText(Controller.getInstance().getSourceManager().getString(state));
            return convertView;
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.APP_LIST_RESTORE_SCREEN;
    }
}
