/*
 * Sets or clears the favorite flag on media items and keeps the favorite and non-favorite menu
 * actions in step with it. setFavorite first compares the request with any pending value or the
 * stored flag. If they differ, it records the request as pending, logs an analytics event, and
 * starts a background thread. That thread writes the flag and a dirty marker to the active table,
 * clears the pending entry, and, for items uploaded with a guid, sends a metadata update of the
 * "favorite" field. The pending map, guarded by its own lock, lets rapid repeated requests compare
 * against values not yet written.
 */
package com.gallavio.android;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import app.analytics.AnalyticsHolder;
import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import analytics.monitor.AnalyticsExtras;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.zefiro.R;

import java.util.HashMap;
import java.util.Map;

public class FavoriteUtil {

    // Requested flag values whose local write has not finished yet, by item key.
    private static final Map<Long, Boolean> pendingFavorites = new HashMap<>();

    /**
     * Full-screen and list views use different menu ids; fromFullScreen chooses between them.
     */
    public static MenuItem findFavoriteMenuItem(Menu menu, boolean fromFullScreen){
        return fromFullScreen ? menu.findItem(R.id.menuid_fragment_mark_favorite) : menu.findItem(R.id.menuid_favorites);
    }

    public static MenuItem findNonFavoriteMenuItem(Menu menu, boolean fromFullScreen){
        return fromFullScreen ? menu.findItem(R.id.menuid_fragment_mark_non_favorite) : menu.findItem(R.id.menuid_non_favorites);
    }


    /**
     * itemToShow is visible only when isFavorite is true and itemToHide only when it is false, so
     * exactly one of the two is shown.
     */
    private static void toggleMenuItemVisibility(MenuItem itemToShow, boolean isFavorite, MenuItem itemToHide) {
        itemToShow.setVisible(isFavorite);
        itemToHide.setVisible(!isFavorite);
    }


    private static void applyFavoriteChange(RefreshablePlugin zefiroPlugin, long key, boolean newValue) {

        Table table = zefiroPlugin.getActiveTable();
        try {
            saveFavoriteFlag(key, table, newValue);
        } finally {
            synchronized (pendingFavorites) {
                // Removes the entry only if it still holds this thread's value. Example: the
                // stored flag is false. Setting true makes pending true and starts thread A;
                // setting false then makes pending false and starts thread B. When A ends, the
                // entry is false, so it stays; B later removes it.
                if (Boolean.valueOf(newValue).equals(pendingFavorites.get(key))) pendingFavorites.remove(key);
            }
        }
        // Runs after the finally block, so if saving throws, the pending entry is still cleared
        // but no remote update is sent.
        StorageRecord itemByKey = MediaMetadataUtils.getItemByKey(key, table);
        if(itemByKey != null && MediaMetadataUtils.isUploadedWithGuid(itemByKey)){
            sendFavoriteUpdate(itemByKey, zefiroPlugin);
        }
    }


    private static void trackFavoriteEvent(boolean newValue) {

        AnalyticsExtras analyticsExtras = new AnalyticsExtras();
        analyticsExtras.putValue(ExtraKey.ACTION, newValue? ExtraValue.FAVORITE_SET: ExtraValue.FAVORITE_UNSET);
        AnalyticsHolder.monitor.trackEvent(Event.FAVORITE, analyticsExtras);
    }

    public static void setFavorite(long key, RefreshablePlugin zefiroPlugin, boolean newValue) {

        Table activeTable = zefiroPlugin.getActiveTable();
        synchronized (pendingFavorites) {
            Boolean pending = pendingFavorites.get(key);
            // A pending value takes priority over the stored flag because it is what the table
            // will hold once the running write ends.
            boolean alreadyFav = pending != null ? pending : MediaMetadataUtils.isFavorite(MediaMetadataUtils.getItemByKey(key, activeTable));
            // nothing to do when the item already has (or is about to have) the requested flag
            if(newValue == alreadyFav) return;
            pendingFavorites.put(key, newValue);
        }

        trackFavoriteEvent(newValue);
        runFavoriteUpdateAsync(key, zefiroPlugin, newValue);
    }


    public static void updateFavoriteMenu(Activity activity, boolean isFavorite, MenuItem itemToShow, MenuItem itemToHide) {

        if(activity== null || itemToShow == null || itemToHide == null) return;

        activity.runOnUiThread(() -> toggleMenuItemVisibility(itemToShow, isFavorite, itemToHide));
    }




    private static void sendFavoriteUpdate(StorageRecord item, RefreshablePlugin zefiroPlugin){
        ServiceLocator.getMetadataSaver().applyUpdate((Long)item.getKey(), new String[]{"favorite"}, zefiroPlugin.getId());
    }

    private static void runFavoriteUpdateAsync(long key, RefreshablePlugin zefiroPlugin, boolean newValue) {
        new Thread(() -> applyFavoriteChange(zefiroPlugin, key, newValue)).start();
    }

    /**
     * Stores the flag as 1 or 0 and sets dirty to 1. A key with no record in the table is ignored.
     */
    private static void saveFavoriteFlag(long key, Table table, boolean isFavorite){
        long favorite = isFavorite ? 1 : 0;
        StorageRecord item = MediaMetadataUtils.getItemByKey(key, table);
        if(item !=null){
            MediaMetadataUtils.updateItemField(item, "favorite", favorite, table);
            MediaMetadataUtils.updateItemField(item, "dirty", 1L, table);

        }
    }

}
