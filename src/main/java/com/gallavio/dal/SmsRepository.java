package com.gallavio.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.gallavio.util.Progress;
import com.gallavio.util.RxLogUtils;
import com.gallavio.util.LogUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;

import schedulers.AppSchedulers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsRepository {

    private Context context;

    public SmsRepository(Context context) {
        this.context = context;
    }

    /**
     * The thread id is looked up or created in the provider from the address rather than taken
     * from the entry. Neither id nor threadId is written, so the provider assigns a fresh row id.
     * Booleans are stored as 1 or 0.
     */
    private ContentValues toContentValues(SMSEntry e) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.TYPE, e.type);
        values.put(Telephony.Sms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(context, e.address));
        values.put(Telephony.Sms.ADDRESS, e.address);
        values.put(Telephony.Sms.DATE, e.date);
        values.put(Telephony.Sms.DATE_SENT, e.dateSent);
        values.put(Telephony.Sms.READ, (e.read ? 1 : 0));
        values.put(Telephony.Sms.SEEN, (e.seen ? 1 : 0));
        values.put(Telephony.Sms.STATUS, e.status);
        values.put(Telephony.Sms.SUBJECT, e.subject);
        values.put(Telephony.Sms.BODY, e.body);
        values.put(Telephony.Sms.PROTOCOL, e.protocol);
        values.put(Telephony.Sms.SERVICE_CENTER, e.serviceCenter);
        values.put(Telephony.Sms.TYPE, e.type);
        return values;
    }

    private List<SMSEntry> queryAll() {
        List<SMSEntry> smsList = new ArrayList<>();
        // A null projection returns all columns; a null or empty cursor yields an empty list.
        Cursor c = context.getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);
        if (c != null && c.moveToFirst()) {
            do {
                SMSEntry entry = fromCursor(c);
                smsList.add(entry);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        return smsList;
    }

    private void deleteAll() {
        // With no selection, this deletes every row the provider lets the app remove.
        context.getContentResolver().delete(Uri.parse("content://sms/"), null, null);
    }

    /**
     * Ignores the entry and counts one more while keeping the total; for example, (2, 5) becomes
     * (3, 5).
     */
    private static Progress accumulate(Progress lastProgress, SMSEntry entry) throws Exception {
        return new Progress(lastProgress.getCurrent() + 1L, lastProgress.getTotal());
    }

    /**
     * Orders by ascending date, with a null entry counted as date 0, so it sorts first; dates 300
     * and 100 put 100 first. Holds no state, so one shared INSTANCE serves every sort.
     */
    private static class SmsDateComparator implements Comparator<SMSEntry> {
        public static SmsDateComparator INSTANCE = new SmsDateComparator();

        @Override
        public int compare(SMSEntry lhs, SMSEntry rhs) {
            return Long.valueOf(lhs != null ? lhs.date : 0)
                    .compareTo(rhs != null ? rhs.date : 0);
        }
    }

    /**
     * Each column is read by name; read and seen become true for any nonzero value.
     */
    private SMSEntry fromCursor(Cursor cursor) {
        SMSEntry sms = new SMSEntry();
        sms.id = cursor.getLong(cursor.getColumnIndex(Telephony.Sms._ID));
        sms.type = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE));
        sms.threadId = cursor.getString(cursor.getColumnIndex(Telephony.Sms.THREAD_ID));
        sms.address = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));
        sms.date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE));
        sms.dateSent = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE_SENT));
        sms.read = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.READ)) != 0;
        sms.seen = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.SEEN)) != 0;
        sms.status = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.STATUS));
        sms.subject = cursor.getString(cursor.getColumnIndex(Telephony.Sms.SUBJECT));
        sms.body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY));
        sms.protocol = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.PROTOCOL));
        sms.serviceCenter = cursor.getString(cursor.getColumnIndex(Telephony.Sms.SERVICE_CENTER));
        return sms;
    }

    private void insertEntry(SMSEntry entry) {
        ContentValues values = toContentValues(entry);
        Uri smsuri = context.getContentResolver().insert(Uri.parse("content://sms/"), values);
        // A null uri is only left unlogged; no exception is raised, so the import goes on with the
        // next entry.
        if (smsuri != null) {
            LogUtils.debug("SmsRepository", "Stored message with uri: " + smsuri);
        }
    }

    // inserts a copy of one message per thread and deletes it again
    private void removeDuplicates() {
        // Runs after the imports, so the thread ids it groups by are the ones the provider
        // assigned.
        List<SMSEntry> list = queryAll();
        Map<String, SMSEntry> distinctSmsList = new HashMap<>();
        for (SMSEntry entry : list) {
            // Later entries overwrite earlier ones, keeping the last message queryAll returned for
            // each thread.
            distinctSmsList.put(entry.threadId, entry);
        }
        for (String key : distinctSmsList.keySet()) {
            SMSEntry dummyMessage = distinctSmsList.get(key);
            ContentValues values = toContentValues(dummyMessage);
            Uri smsUri = context.getContentResolver().insert(Uri.parse("content://sms/"), values);
            if (smsUri != null) {
                // make sure we remove it
                LogUtils.debug("SmsRepository", "Deleting useless message message: " + smsUri);
                // Deletes only the copy just inserted, by its own uri, leaving the imported rows
                // in place.
                context.getContentResolver().delete(smsUri, null, null);
            }
        }
    }

    public Single<List<SMSEntry>> loadAllAsync() {
        // fromCallable defers the query until subscription, so each subscription queries the
        // provider again.
        return Single.fromCallable(this::queryAll)
            .compose(RxLogUtils.logSingle("SmsRepository"))
            .subscribeOn(AppSchedulers.io());
    }

    public Completable deleteAllAsync() {
        return Completable.fromAction(this::deleteAll).subscribeOn(AppSchedulers.io());
    }

    public Observable<Progress> importEntries(List<SMSEntry> list) {
        // andThen subscribes to the entries only after the deletion completes, so no insert comes
        // before the wipe. sorted buffers every entry before emitting any. scan emits its seed
        // first, so a list of 3 gives progress 0/3, 1/3, 2/3 and 3/3.
        return deleteAllAsync().andThen(Observable.fromIterable(list))
            .sorted(SmsDateComparator.INSTANCE)
            .doOnNext(this::insertEntry)
            .scan(new Progress(0L, list.size()), SmsRepository::accumulate)
            .doOnComplete(this::removeDuplicates)
            .compose(RxLogUtils.logObservable("SmsRepository"))
            .subscribeOn(AppSchedulers.io());
    }
}
