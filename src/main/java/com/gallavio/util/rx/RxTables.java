package com.gallavio.util.rx;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;

import io.reactivex.Observable;

/**
 * Rx views of storage cursors.
 */
public final class RxTables {

    private RxTables() {
    }

    /**
     * Emits the cursor's records in order and closes the cursor when the stream ends or is disposed.
     */
    public static Observable<StorageRecord> toObservable(RecordCursor cursor) {
        return Observable.using(() -> cursor, c -> Observable.<StorageRecord>create(emitter -> {
            while (!emitter.isDisposed() && c.hasMoreElements()) {
                emitter.onNext(c.nextElement());
            }
            emitter.onComplete();
        }), RecordCursor::close);
    }
}
