/*
 * Drives the montage play button and a tooltip shown at most once a day from the montage feature
 * status. The constructor subscribes at once. The status stream is seeded with false and
 * deduplicated, and it updates play-button visibility on the main thread. When the stream
 * finishes, its last value decides whether to show the tooltip. Showing it stores the current time
 * in the shared LruCache, which shouldShowPopup reads to enforce the minimum interval. dispose
 * stops the subscription and drops the popup controller.
 */
package com.gallavio.client.controller;

import android.util.LruCache;

import com.gallavio.dal.MontagesFeatureChecker;
import com.gallavio.util.Log;

import io.reactivex.disposables.CompositeDisposable;

import schedulers.MainThreadScheduler;

public class MontagePopupController {

    private static final String TAG_LOG = "MontagePlayerController";
    private static final String LAST_POPUP_SHOWN_CACHE_ENTRY_KEY = "LAST_POPUP_SHOWN_CACHE_ENTRY_KEY";
    // One day in milliseconds
    private static final long MONTAGE_POPUP_MIN_INTERVAL = 86400000L;

    private ToggleListener popupController;
    private final MontagesFeatureChecker featureStore;
    private final LruCache<String, Object> cache;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public MontagePopupController(ToggleListener popupController,
                                  MontagesFeatureChecker featureStore,
                                  LruCache<String, Object> cache) {
        this.popupController = popupController;
        this.featureStore = featureStore;
        this.cache = cache;
        subscribeFeatureStatus();
    }

    private static void logFeatureStatus(Boolean featureStatus) throws Exception {
        Log.debug(TAG_LOG,()-> featureStatusMessage(featureStatus));
    }

    private static String featureStatusMessage(Boolean featureStatus) {
        return "received montage feature status change: " + featureStatus;
    }

    private void subscribeFeatureStatus(){
        // Because of last(false), onFeatureStatusChanged runs once, with the final status, only
        // when the stream completes. Earlier changes reach setPlayMontageVisible only.
        // startWith(false) guarantees a value, so the default is never needed.
        disposables.add(featureStore.isMontagesActive()
                .startWith(false)
                .distinctUntilChanged()
                .doOnNext(MontagePopupController::logFeatureStatus)
                .observeOn(MainThreadScheduler.get())
                .doOnNext(popupController::setPlayMontageVisible)
                .last(false)
                .subscribe(this::onFeatureStatusChanged)
        );
    }
    
    private void onFeatureStatusChanged(Boolean jsonEmpty) throws Exception {
        if(jsonEmpty && shouldShowPopup()){
            popupController.setMontageTooltipVisible(true);
            cache.put(LAST_POPUP_SHOWN_CACHE_ENTRY_KEY, System.currentTimeMillis());
        }
    }

    public boolean shouldShowPopup() {
        boolean playedOnceAlready = Controller.getInstance().getConfiguration().isMontagePlayed();
        Long lastPopupShown = (Long) cache.get(LAST_POPUP_SHOWN_CACHE_ENTRY_KEY);
        // A missing cache entry counts as time zero, so the first check always passes the interval
        // test. For example, with the last popup 90,000,000 ms ago, 90,000,000 > 86,400,000 and
        // the tooltip may show again, as long as no montage has been played.
        long timeSinceLastPopup = System.currentTimeMillis() - (lastPopupShown == null ? 0 : lastPopupShown);
        return !playedOnceAlready && timeSinceLastPopup > MONTAGE_POPUP_MIN_INTERVAL;
    }

    public void dispose() {
        if(!disposables.isDisposed()){
            disposables.dispose();
        }
        popupController = null;
    }
}
