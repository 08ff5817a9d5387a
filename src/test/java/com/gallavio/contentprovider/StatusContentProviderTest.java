/*
 * Reads the status provider's one row at three points and checks its two columns, a sign-in flag
 * and the last sync time in epoch milliseconds. The work manager and the server start first, since
 * both the sign-in and the refresh rely on them.
 */
package com.gallavio.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import app.platform.ServiceLocator;

import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app asks the manifest's status provider whether a user is signed in and when the library last synced. */
@RunWith(RobolectricTestRunner.class)
public class StatusContentProviderTest {

    private static final Uri STATUS = Uri.parse("content://com.gallavio.zefiro.status/status");

    @Test
    public void answersFromTheSignInAndTheLastSync() throws Exception {
        SignedInApp.startWorkManager();
        SignedInApp.startServer();
        // Before sign-in both columns read zero: no user and no sync yet.
        assertEquals("0 0", query());

        try (SignedInApp app = SignedInApp.signIn("alice")) {
            assertEquals("1 0", query());

            long before = System.currentTimeMillis();
            // Reporting every enabled source as checked leads to the refresh work awaited next,
            // and after it the sync date is set.
            ServiceLocator.getRefreshScheduler().onItemsChecked(app.controller().getConnector().getEnabledSourceIds());
            SignedInApp.awaitWork("SingleRefreshWork");

            String[] row = query().split(" ");
            assertEquals("1", row[0]);
            assertTrue(row[1], Long.parseLong(row[1]) >= before);
        }
    }

    /**
     * Joins the first row's two longs with a space, so 1 and 0 give "1 0". A missing column
     * throws, and try-with-resources closes the cursor on return.
     */
    private static String query() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(STATUS, null, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndexOrThrow("is_logged")) + " "
                    + cursor.getLong(cursor.getColumnIndexOrThrow("sync_date"));
        }
    }
}
