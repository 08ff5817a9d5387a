/*
 * Opens the contacts screen over fake device contacts, with no signed-in app, and checks the texts
 * and visibility its views show. The open helper idles the main looper so that UI updates posted
 * during setup apply before any view is read. After each test, the contacts sync status and the
 * sync-enabled setting are reset, because both are reached through getInstance and keep their
 * state across tests in the same JVM.
 */
package com.gallavio.android.source.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.sync.config.SyncRegistry;

import com.gallavio.android.activities.AndroidContactsScreen;
import com.gallavio.contacts.work.ContactsSyncStatus;
import com.gallavio.contacts.work.ContactsSyncStatusHolder;
import com.gallavio.testsupport.DeviceContacts;
import com.gallavio.zefiro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * What the contacts view tells: with the backup off, its details are hidden and it says the
 * contacts are not backed up; while a sync runs, it shows its progress.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactViewRulesTest {

    private static AndroidContactsScreen open() {
        // The fake contacts must be installed before the activity is built, so the screen finds
        // them during setup.
        DeviceContacts.install();
        AndroidContactsScreen screen = Robolectric.buildActivity(AndroidContactsScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @After
    public void idle() {
        // Restores Idle and turns the backup off, the state the first test expects when it opens
        // the screen.
        ContactsSyncStatusHolder.getInstance().setStatus(ContactsSyncStatus.Idle);
        SyncRegistry.getInstance().getSyncSettings().setEnabled(false);
    }

    @Test
    public void withTheBackupOffItsDetailsAreHidden() {
        // Sets nothing itself; it relies on the backup being off, which the reset after each test
        // restores.
        AndroidContactsScreen screen = open();

        TextView status = screen.findViewById(R.id.sourcebasicsettings_lblDescExtended);
        assertEquals("Your contacts are not backed up.", status.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.detailsandbuttonscontainer).getVisibility());
        assertEquals("Turn on to back up your contacts to your cloud.",
                ((TextView) screen.findViewById(R.id.sourcebasicsettings_lblDesc)).getText().toString());
    }

    @Test
    public void aRunningSyncShowsItsProgress() {
        AndroidContactsScreen screen = open();

        // The new status reaches the view through work posted to the main looper, so the looper is
        // idled before the progress is checked.
        ContactsSyncStatusHolder.getInstance().setStatus(ContactsSyncStatus.Running);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.sourcebasicsettings_progress).getVisibility());
        assertEquals("Backing up your contacts…",
                ((TextView) screen.findViewById(R.id.sourcebasicsettings_lblDescExtended)).getText().toString());
    }
}
