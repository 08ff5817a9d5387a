/*
 * Keeps two timestamps in a Store, last read and last sync, and compares them to decide whether a
 * snackbar is needed. The writers stamp the current time on the io scheduler. isSnackbarNeeded is
 * true only when the last read is earlier than the last sync.
 */
package com.gallavio.client.controller;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;

import app.store.Store;

public class SnackbarTimestampStore{
    private Store store;
    
    public SnackbarTimestampStore(Store store){
        this.store = store;
    }

    public SnackbarTimestampStore() {
        this(Controller.getInstance().getNotifier());
    }

    private Maybe<Long> getReadTimestamp() {
        return store.getAsync("FamilySnackbarNotificationControllerSTORE_READ_KEY", Long.class);
    }

    private Maybe<Long> getSyncTimestamp() {
        return store.getAsync("FamilySnackbarNotificationControllerSTORE_SYNC_KEY", Long.class);
    }

    private static Boolean isOlderThan(Long lastRead, Long lastSync) throws Exception {
        return lastRead < lastSync;
    }

    private void markReadNow() throws Exception {
        store.put("FamilySnackbarNotificationControllerSTORE_READ_KEY", System.currentTimeMillis());
    }
    
    private void markSyncedNow() throws Exception {
        store.put("FamilySnackbarNotificationControllerSTORE_SYNC_KEY", System.currentTimeMillis());
    }

    public Single<Boolean> isSnackbarNeeded(){
        // A missing timestamp counts as 0. With no read stamp and a sync at 1000, 0 < 1000 gives
        // true. With neither stored, 0 < 0 gives false.
        return Single.zip(
                getReadTimestamp().defaultIfEmpty(0L).toSingle(),
                getSyncTimestamp().defaultIfEmpty(0L).toSingle(),
                SnackbarTimestampStore::isOlderThan
                );

    }
    
    /**
     * Nothing is written until the Completable is subscribed.
     */
    public Completable markReadAsync() {
        return  Completable.fromAction(this::markReadNow)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    public Completable markSyncedAsync() {
        return  Completable.fromAction(this::markSyncedNow)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }
}
