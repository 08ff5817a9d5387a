/*
 * Keeps the latest contacts sync status in one process-wide instance and lets observers follow it;
 * a new subscriber first receives the current value, which starts as Idle.
 */
package com.gallavio.contacts.work;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/**
 * Holds the current contacts sync status.
 */
public class ContactsSyncStatusHolder {

    private final Subject<ContactsSyncStatus> statusSubject =
            BehaviorSubject.createDefault(ContactsSyncStatus.Idle);

    protected ContactsSyncStatusHolder() {
        // empty
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static ContactsSyncStatusHolder getInstance() {
        if (instance == null) {
            instance = new ContactsSyncStatusHolder();
        }
        return instance;
    }

    public Observable<ContactsSyncStatus> observeStatus() {
        // Equal statuses set one after another reach each subscriber only once.
        return statusSubject.distinctUntilChanged();
    }

    private static ContactsSyncStatusHolder instance;

    public void setStatus(ContactsSyncStatus status) {
        this.statusSubject.onNext(status);
    }
}
