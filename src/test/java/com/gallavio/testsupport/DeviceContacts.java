package com.gallavio.testsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Test support (not a test): the device's contacts provider (authority com.android.contacts)
 * holding the contacts a test adds: raw contacts (id, account name and type) and their data rows
 * (name, phone). Queries of raw contacts by account and of data rows by raw contact id are
 * answered; writes change nothing.
 */
public class DeviceContacts extends ContentProvider {

    private static final List<Map<String, Object>> rawContacts = new ArrayList<>();
    private static final List<Map<String, Object>> dataRows = new ArrayList<>();

    /** Registers the provider, empty, and grants the contacts permissions. */
    public static void install() {
        rawContacts.clear();
        dataRows.clear();
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds an account to the device's account manager (e.g. a "com.google" address book). */
    public static void addAccount(String name, String type) {
        Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, type));
    }

    /** Adds a contact with a name and a phone number to the account (null: a local contact). */
    public static void add(String accountName, String accountType, String name, String phone) {
        long id = rawContacts.size() + 1;
        Map<String, Object> raw = new HashMap<>();
        raw.put(RawContacts._ID, id);
        raw.put(RawContacts.ACCOUNT_NAME, accountName);
        raw.put(RawContacts.ACCOUNT_TYPE, accountType);
        rawContacts.add(raw);
        dataRows.add(row(id, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name));
        dataRows.add(row(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone));
    }

    private static Map<String, Object> row(long rawId, String mimeType, String value) {
        Map<String, Object> row = new HashMap<>();
        row.put(Data.RAW_CONTACT_ID, rawId);
        row.put(Data.MIMETYPE, mimeType);
        row.put(Data.DATA1, value);
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String table = uri.getPathSegments().get(0);
        String[] columns = projection != null ? projection : new String[] {RawContacts._ID};
        MatrixCursor cursor = new MatrixCursor(columns);
        List<Map<String, Object>> rows = "raw_contacts".equals(table) ? rawContacts
                : "data".equals(table) ? dataRows : new ArrayList<>();
        for (Map<String, Object> row : rows) {
            boolean match = args == null
                    || ("data".equals(table) ? String.valueOf(row.get(Data.RAW_CONTACT_ID)).equals(args[0])
                            : args[0].equals(row.get(RawContacts.ACCOUNT_NAME))
                                    && args[1].equals(row.get(RawContacts.ACCOUNT_TYPE)));
            if (match) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
