/*
 * An in-memory SMS provider, registered for both the "sms" and "mms-sms" authorities, and shared
 * by all instances through static state. Messages are rows keyed by the COLUMNS names. Ids come
 * from a counter, and thread ids are given one per address on first use. Code that touches
 * messages, threads or lastId holds the messages lock. receive and insert both go through store,
 * while query serves thread lookups or every message.
 */
package com.gallavio.testsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Test support (not a test): the device's SMS provider (authority sms) holding the text messages
 * a test adds or the app writes, one row per message with the Telephony.Sms columns, and its
 * thread ids (authority mms-sms, threadID: one thread per address, made on first ask). It answers
 * queries of every message, inserts, and deletes of one message or of all.
 */
public class DeviceMessages extends ContentProvider {

    /**
     * These columns are the only ones stored and the default projection for queries.
     */
    private static final String[] COLUMNS = {Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS,
            Telephony.Sms.DATE, Telephony.Sms.DATE_SENT, Telephony.Sms.READ, Telephony.Sms.SEEN, Telephony.Sms.STATUS,
            Telephony.Sms.SUBJECT, Telephony.Sms.BODY, Telephony.Sms.PROTOCOL, Telephony.Sms.SERVICE_CENTER,
            Telephony.Sms.TYPE};

    private static final List<Map<String, Object>> messages = new ArrayList<>();
    private static final Map<String, Long> threads = new HashMap<>();
    /**
     * clear does not reset lastId, so message ids keep rising across clears and installs.
     */
    private static long lastId;

    /** Registers the provider, empty, and grants the SMS permissions. */
    public static void install() {
        clear();
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.READ_SMS", "android.permission.RECEIVE_SMS");
        // Both authorities map to this class; query tells them apart by the URI's authority.
        Robolectric.setupContentProvider(DeviceMessages.class, "sms");
        Robolectric.setupContentProvider(DeviceMessages.class, "mms-sms");
    }

    /** Removes every message, as when they are lost. */
    public static void clear() {
        synchronized (messages) {
            messages.clear();
            threads.clear();
        }
    }

    /** Adds a received message (inbox) from the address. */
    public static void receive(String address, String body, long millis) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, millis);
        values.put(Telephony.Sms.DATE_SENT, millis);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        values.put(Telephony.Sms.THREAD_ID, threadOf(address));
        store(values);
    }

    /** Each message held, as "address: body", oldest first. */
    public static List<String> shown() {
        List<String> shown = new ArrayList<>();
        synchronized (messages) {
            List<Map<String, Object>> byDate = new ArrayList<>(messages);
            // Every held message needs a DATE held as a Long for this comparison.
            byDate.sort((a, b) -> Long.compare((Long) a.get(Telephony.Sms.DATE), (Long) b.get(Telephony.Sms.DATE)));
            for (Map<String, Object> message : byDate) {
                shown.add(message.get(Telephony.Sms.ADDRESS) + ": " + message.get(Telephony.Sms.BODY));
            }
        }
        return shown;
    }

    private static long threadOf(String address) {
        synchronized (messages) {
            // Thread ids are numbered by first appearance: the first new address gets 1 and the
            // next gets 2, while a repeated address keeps its id.
            return threads.computeIfAbsent(address, a -> (long) threads.size() + 1);
        }
    }

    /**
     * Keys outside COLUMNS are dropped, and missing columns are stored as null. Any given _ID is
     * replaced by the counter.
     */
    private static long store(ContentValues values) {
        Map<String, Object> message = new LinkedHashMap<>();
        for (String column : COLUMNS) {
            message.put(column, values.get(column));
        }
        synchronized (messages) {
            // The pre-increment makes the first id 1.
            long id = ++lastId;
            message.put(Telephony.Sms._ID, id);
            messages.add(message);
            return id;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // A thread lookup answers one row holding the thread id for the "recipient" query
        // parameter, creating that id if it is new.
        if ("mms-sms".equals(uri.getAuthority())) {
            MatrixCursor thread = new MatrixCursor(new String[] {Telephony.Threads._ID});
            thread.addRow(new Object[] {threadOf(uri.getQueryParameter("recipient"))});
            return thread;
        }
        // Selection, args and sort order are ignored: every message is returned, in insertion
        // order.
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        synchronized (messages) {
            for (Map<String, Object> message : messages) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = message.get(columns[i]);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The returned URI is always the Telephony SMS content URI plus the new id, whatever URI
        // was given.
        return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, store(values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        synchronized (messages) {
            int before = messages.size();
            // A URI with no path segments deletes every message; otherwise its last segment is
            // read as the id to remove.
            if (uri.getPathSegments().isEmpty()) {
                messages.clear();
            } else {
                long id = ContentUris.parseId(uri);
                messages.removeIf(m -> (Long) m.get(Telephony.Sms._ID) == id);
            }
            // The count removed is worked out from the sizes before and after.
            return before - messages.size();
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
