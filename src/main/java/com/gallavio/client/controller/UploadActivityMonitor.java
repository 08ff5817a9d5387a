/*
 * Holds one shared BehaviorSubject of Boolean that starts at false. Each task update pushes that
 * task's quota-exceeded flag, and new subscribers to observeActive first receive the latest value.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.ItemUploadTask;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * Singleton exposing an observable boolean that is updated from the state of
 * {@link com.gallavio.client.engine.ItemUploadTask}s.
 */
public class UploadActivityMonitor {

    private static final UploadActivityMonitor INSTANCE = new UploadActivityMonitor();

    private BehaviorSubject<Boolean> activeSubject = BehaviorSubject.createDefault(false);

    private UploadActivityMonitor() {
    }

    public static UploadActivityMonitor getInstance() {
        return INSTANCE;
    }

    public Observable<Boolean> observeActive() {
        return activeSubject;
    }

    public void onTaskUpdated(ItemUploadTask task) {
        // The pushed value is the given task's isQuotaExceeded, so the last task to report decides
        // what every subscriber sees.
        activeSubject.onNext(task.isQuotaExceeded());
    }

}
