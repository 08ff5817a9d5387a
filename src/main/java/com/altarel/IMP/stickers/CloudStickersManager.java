/*
 * Reference-counted singleton that fills StickerLibrary with sticker groups and reports progress
 * to state listeners. On creation it checks the categories cached in Preferences. A valid,
 * unexpired cache goes straight to StickerLoadTask; otherwise, when the network is usable,
 * StickersDownloadTask fetches categories, and that result or the cache is loaded next. Group
 * loading ends in onStickersLoaded, which sets READY or ERROR. acquire and release must be paired;
 * the last release cancels tasks and drops listeners.
 */
package com.altarel.IMP.stickers;

import android.content.Context;

import com.altarel.IMP.activity.photocollageeditor.StickerLibrary;
import com.altarel.IMP.stickers.model.StickerCategory;
import com.altarel.realtimes.StickerGroup;

import java.util.ArrayList;

import app.media4.StickerLoadTask;
import app.media4.StickersDownloadTask;

import logging.Logger;
import ph.PowerUtils;

import settings.Preferences;

/**
 * Downloads and manages stickers from the cloud server
 */
public class CloudStickersManager implements StickersDownloadTask.DownloadListener, StickerLoadTask.StickerLoadListener {

    //region Sticker state handler
    public enum State
    {
        PREPARING,
        READY,
        ERROR
    }

    public interface StateListener
    {
        void onStateChanged(State state);
    }
    //endregion

    private static CloudStickersManager instance;
    /**
     * Counts acquire calls not yet matched by release; the instance exists only while this is
     * above zero.
     */
    private static int refCount = 0;

    /**
     * Guards state writes and the StickerLibrary update so both change together.
     */
    private final Object lock = new Object();

    private final ArrayList<StateListener> listeners = new ArrayList<>();
    /**
     * Volatile so attachListener reads the latest state without taking the lock.
     */
    private volatile State state = State.PREPARING;

    /**
     * Each task field is set only while its task runs and is cleared by its callback or by
     * cancelTasks.
     */
    private StickersDownloadTask categoryTask;
    private StickerLoadTask groupTask;

    /**
     * Refresh starts at once, so state may already be READY or ERROR before any listener attaches.
     */
    public CloudStickersManager(Context ctx) {
        refreshCloudStickers(ctx);
    }

    /**
     * Only the first acquire uses ctx to build the instance; later calls just bump the count.
     */
    public synchronized static void acquire(Context ctx) {
        if (refCount == 0) {
            instance = new CloudStickersManager(ctx);
        }

        refCount++;
    }

    private void log(String msg) {
    }

    //region Status update methods

    private void updateState(State state) {
        synchronized (lock) {
            log("Update state - " + state.name());
            this.state = state;
        }

        // Listeners are called after the lock is released, with the state passed in.
        for (StateListener listener : listeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Does nothing when no instance exists, so the listener gets no callback at all.
     */
    public static synchronized void addListener(StateListener listener) {
        if (instance != null) {
            instance.attachListener(listener);
        }
    }

    private void attachListener(StateListener listener) {
        listeners.add(listener);
        // Replays the current state so a listener attached after a change still learns the
        // outcome.
        listener.onStateChanged(state);
    }

    private void detachListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void removeListener(StateListener listener) {
        if (instance != null) {
            instance.detachListener(listener);
        }
    }
    //endregion

    public static synchronized void release() {
        refCount--;
        // Extra release calls are absorbed by resetting the count to zero.
        if (refCount <= 0) {
            if (instance != null) {
                try {
                    instance.cancelTasks();
                }
                catch (Exception e) {
                    Logger.error("RP-RealTimes", "Error closing stickers manager ", e);
                }
            }

            refCount = 0;
            instance = null;
        }
    }

    private void cancelTasks() {
        // Clearing listeners first means no later state change reaches callers that have released.
        listeners.clear();

        if (categoryTask != null) {
            categoryTask.cancel(true);
            categoryTask = null;
        }

        if (groupTask != null) {
            groupTask.cancel(true);
            groupTask = null;
        }
    }

    private void refreshCloudStickers(Context ctx) {
        log("refreshCloudStickers");

        // With nothing cached, an empty list is used, which counts as an invalid cache.
        ArrayList<StickerCategory> cashedCategories = (ArrayList<StickerCategory>) Preferences.getObject("CloudStickersManager.prefs.cashedCategories", new ArrayList<StickerCategory>());
        long expiryDate = Preferences.getLong("CloudStickersManager.prefs.expDate", 0L);
        boolean isExpired = (expiryDate < System.currentTimeMillis());
        boolean cashedStructureValid = !cashedCategories.isEmpty() && Preferences.getBoolean("CloudStickersManager.prefs.isStructValid", false);
        // Example: a valid cache past its expiry with the network available triggers a download
        // that receives the cache as input; with no network, the expired cache is still used, and
        // without a valid cache the state becomes ERROR.
        if ((cashedStructureValid) && !isExpired) {
            buildGroups(cashedCategories);
        }
        else if (PowerUtils.canUseNetwork(ctx)) {
            // The cache is marked invalid before downloading, so an interrupted download leaves
            // nothing flagged valid.
            Preferences.putBoolean("CloudStickersManager.prefs.isStructValid", false);

            categoryTask = new StickersDownloadTask(this);
            categoryTask.execute(cashedCategories);
        }
        else {
            if (cashedStructureValid) {
                buildGroups(cashedCategories);
            }
            else
                updateState(State.ERROR);
        }
    }

    //region StickersDownloadTask.DownloadListener implementation

    @Override
    public void onPrepare() {
        try {
            // Clears the cache as the download starts.
            Preferences.putObject("CloudStickersManager.prefs.cashedCategories", null);
            Preferences.putBoolean("CloudStickersManager.prefs.isStructValid", false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStickersReady(ArrayList<StickerCategory> categories, long expiryDate)
    {
        log("Completed download - " + (categories != null));

        if (categories != null)
        {
            // A successful download stores its expiry and categories and marks the structure valid
            // before building groups.
            Preferences.putLong("CloudStickersManager.prefs.expDate", expiryDate);
            Preferences.putObject("CloudStickersManager.prefs.cashedCategories", categories);
            Preferences.putBoolean("CloudStickersManager.prefs.isStructValid", true);
            buildGroups(categories);
        }
        else
        {
            // Expiry 0 forces the next refresh to download again, while groups are built from
            // whatever the cache still holds.
            Preferences.putLong("CloudStickersManager.prefs.expDate", 0L);
            ArrayList<StickerCategory> cashedCategories = (ArrayList<StickerCategory>) Preferences.getObject("CloudStickersManager.prefs.cashedCategories", new ArrayList<StickerCategory>());
            buildGroups(cashedCategories);
        }

        categoryTask = null;
    }

    private void buildGroups(ArrayList<StickerCategory> categories) {
        log("buildStickerGroups");

        // A null or empty list skips loading and ends in ERROR through onStickersLoaded.
        if (categories != null && !categories.isEmpty()) {
            groupTask = new StickerLoadTask(this);
            groupTask.execute(categories);
        }
        else
            onStickersLoaded(null, false);
    }
    //endregion

    //region StickersLoadTask.StickerLoadListener implementation


    @Override
    public void onStickersLoaded(ArrayList<StickerGroup> stickerGroups, boolean forceRefresh) {
        log("Completed building - " + (stickerGroups != null ? stickerGroups.size() : "0"));

        // READY needs non-null groups and no forceRefresh; forceRefresh also wipes the cache so
        // the next start downloads.
        if (!forceRefresh && stickerGroups != null) {
            synchronized (lock) {
                StickerLibrary.setStickerGroups(stickerGroups);
                updateState(State.READY);
            }
        }
        else {
            if (forceRefresh) {
                Preferences.putObject("CloudStickersManager.prefs.cashedCategories", null);
                Preferences.putBoolean("CloudStickersManager.prefs.isStructValid", false);
            }

            updateState(State.ERROR);
        }

        groupTask = null;
    }
    //endregion
}
