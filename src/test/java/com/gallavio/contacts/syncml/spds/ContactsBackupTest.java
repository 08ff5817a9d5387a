package com.gallavio.contacts.syncml.spds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import androidx.work.WorkInfo;

import app.sync.config.SyncRegistry;

import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Contacts backup: with the contacts source on and the permission granted, signing in runs
 * ContactsSyncWorker, whose sync sends the device's contacts (the contacts provider) as vCards
 * to the server, which then holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsBackupTest {

    @Test
    public void theDevicesContactsReachTheServer() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        SignedInApp.startWorkManager();
        SignedInApp.startServer();
        SyncRegistry.getInstance().getSyncSettings().setEnabled(true);
        try (SignedInApp app = SignedInApp.signIn("carla")) {
            WorkInfo work = SignedInApp.awaitWork("SingleContactsSyncWork").get(0);

            assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
            String held = app.get("contact?action=get");
            assertTrue(held, held.contains("FN:Ada Lovelace\\r\\nTEL:+39 06 1234\\r\\nEMAIL:ada@example.org"));
            assertTrue(held, held.contains("FN:Alan Turing\\r\\nTEL:+44 20 5678"));
        } finally {
            SyncRegistry.getInstance().getSyncSettings().setEnabled(false);
        }
    }

    /** The device's contacts provider: data rows (contact id, kind, value) of two contacts. */
    public static class DeviceContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {
                    ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1});
            if (uri.equals(ContactsContract.Data.CONTENT_URI)) {
                rows.addRow(new Object[] {1L, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ada Lovelace"});
                rows.addRow(new Object[] {1L, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+39 06 1234"});
                rows.addRow(new Object[] {1L, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ada@example.org"});
                rows.addRow(new Object[] {2L, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Alan Turing"});
                rows.addRow(new Object[] {2L, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+44 20 5678"});
            }
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
