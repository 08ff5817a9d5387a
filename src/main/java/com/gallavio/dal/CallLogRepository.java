/*
 * Reads, clears and rewrites the device call log through the Android ContentResolver, exposing
 * each operation as an RxJava stream. getCallLogs copies each CallLog.Calls row into a
 * CallLogEntry. storeCallLogs first deletes all rows, then inserts the given entries one at a time
 * and reports progress. Entries are converted both ways over the same five columns: number, date,
 * duration, type and new.
 */
package com.gallavio.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.gallavio.util.LogUtils;
import com.gallavio.util.Progress;
import com.gallavio.util.RxLogUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class CallLogRepository {


    private Context context;

    public CallLogRepository(Context context) {
        this.context = context;
    }

    /**
     * Writes the same five columns that readCallLogEntry reads, so the two must change together.
     */
    private ContentValues toContentValues(CallLogEntry entry) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CallLog.Calls.NUMBER, entry.number);
        contentValues.put(CallLog.Calls.DATE, entry.date);
        contentValues.put(CallLog.Calls.DURATION, entry.duration);
        contentValues.put(CallLog.Calls.TYPE, entry.type);
        contentValues.put(CallLog.Calls.NEW, entry.newEntry);
        return contentValues;
    }

    /**
     * A null cursor or one with no rows gives an empty list. moveToFirst is checked before the
     * do-while, so readCallLogEntry never runs on an empty cursor.
     */
    private List<CallLogEntry> queryCallLogs() {
        List<CallLogEntry> logEntryList = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                CallLogEntry entry = readCallLogEntry(cursor);
                logEntryList.add(entry);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return logEntryList;
    }

    private void deleteCallLogs() {
        // A null selection matches, and so deletes, every row under CallLog.Calls.CONTENT_URI.
        context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
    }

    /**
     * The scan step ignores the entry: current goes up by one and total stays fixed.
     */
    private static Progress accumulateCount(Progress progress, CallLogEntry callLogEntry) throws Exception {
        return new Progress(progress.getCurrent() + 1, progress.getTotal());
    }

    private static String describeStoredUri(Uri uri) {
        return "Stored call log entry with uri: " + uri;
    }

    // Reads CallLogEntry from cursor
    private CallLogEntry readCallLogEntry(Cursor cursor) {
        CallLogEntry callLog = new CallLogEntry();
        callLog.number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        callLog.date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
        callLog.duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
        callLog.type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        callLog.newEntry = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW));
        return callLog;
    }

    private void storeCallLogEntry(CallLogEntry callLogEntry) {
        ContentValues values = toContentValues(callLogEntry);
        Uri uri = context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        // A null uri from insert only skips the log line; no error is raised and progress still
        // counts the entry.
        if (uri != null) {
            LogUtils.debug("CallLogRepository", () -> describeStoredUri(uri));
        }
    }

    //Clears all call log entries
    public Completable clearCallLog() {
        return Completable.fromAction(this::deleteCallLogs)
                .subscribeOn(Schedulers.io());
    }

    //Gets call logs and emits them once
    public Single<List<CallLogEntry>> getCallLogs() {
        return Single.fromCallable(this::queryCallLogs)
                .compose(RxLogUtils.logSingle("CallLogRepository"))
                .subscribeOn(Schedulers.io());
    }

    //Clears the call log, stores the given entries and emits the resulting progress
    public Observable<Progress> storeCallLogs(List<CallLogEntry> entries) {
        // The delete must complete before any entry is emitted, and a failed delete ends the
        // stream with no inserts. Each insert runs in doOnNext before scan counts it. Since scan
        // emits its seed first, two entries give 0/2, 1/2 and then 2/2.
        return clearCallLog()
                .andThen(Observable.fromIterable(entries))
                .doOnNext(this::storeCallLogEntry)
                .compose(RxLogUtils.logObservable("CallLogRepository"))
                .scan(new Progress(0, entries.size()), CallLogRepository::accumulateCount);
    }

}
