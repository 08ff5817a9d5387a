/*
 * Registers itself for a URI and its descendants when created and turns each change callback into
 * an Rx stream of that URI; debouncedChanges holds emissions until 5 quiet seconds have passed.
 */
package com.gallavio.contacts.work;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class UriObserver extends ContentObserver {

    private final PublishSubject<Uri> changes = PublishSubject.create();
    private final Uri uri;

    public UriObserver(Context context, Uri uri) {
        // Change callbacks are delivered on the main looper.
        super(new Handler(Looper.getMainLooper()));
        this.uri = uri;
        context.getContentResolver().registerContentObserver(uri, true, this);
    }

    public Observable<Uri> debouncedChanges() {
        // A burst of changes closer than 5 seconds apart yields one emission, and each subscriber
        // gets its own debounce.
        return changes.debounce(5, TimeUnit.SECONDS);
    }

    @Override
    public void onChange(boolean selfChange) {
        // selfChange is ignored, and the registered URI is emitted rather than the URI that
        // actually changed.
        changes.onNext(uri);
    }
}
