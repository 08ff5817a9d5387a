/*
 * Runs the whole backup flow. It installs fake device contacts under one Google account, signs in,
 * forces the backup off, opens the contacts screen through the app's screen route and taps the
 * on/off switch. It then waits for the SingleContactsSyncWork job and polls the status text until
 * it shows the count. The finally block switches the backup off again, because the sync settings
 * object is reached through getInstance and would otherwise stay on for later tests.
 */
package com.gallavio.android.source.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.TextView;

import app.sync.config.SyncRegistry;

import com.gallavio.android.activities.AndroidContactsScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.DeviceContacts;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The contacts screen shows the contacts source's view; turning the backup on there backs the
 * address book's contacts up, and the view then tells how many are backed up.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactViewTest {

    @Test
    public void turningTheBackupOnBacksTheContactsUp() throws Exception {
        DeviceContacts.install();
        DeviceContacts.addAccount("olga@gmail.com", "com.google");
        // The two contacts added here are what the status text later counts as "2 contacts backed
        // up."
        DeviceContacts.add("olga@gmail.com", "com.google", "Ada Lovelace", "+39 06 1234");
        DeviceContacts.add("olga@gmail.com", "com.google", "Alan Turing", "+44 20 5678");
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("olga")) {
            // Forces a known starting point, so the switch is unchecked whatever state an earlier
            // test left behind.
            SyncRegistry.getInstance().getSyncSettings().setEnabled(false);
            AndroidContactsScreen screen = ScreenRoute.<AndroidContactsScreen>open(
                    Controller.ScreenID.CONTACTS_SCREEN_ID, null).get();
            CompoundButton backup = screen.findViewById(R.id.sourcebasicsettings_btnOnOff);
            TextView title = screen.findViewById(R.id.sourcebasicsettings_lblSourceName);
            assertEquals("Contacts", title.getText().toString());
            assertFalse(backup.isChecked());

            backup.performClick();
            SignedInApp.awaitWork("SingleContactsSyncWork");
            TextView status = screen.findViewById(R.id.sourcebasicsettings_lblDescExtended);
            // getText returns a CharSequence that may be styled, so contentEquals compares
            // characters rather than relying on equals against a String.
            SignedInApp.await(() -> "2 contacts backed up.".contentEquals(status.getText()), "the count");

            // Confirms that the click itself stored the enabled setting, not only that the view
            // changed.
            assertTrue(SyncRegistry.getInstance().getSyncSettings().isEnabled());
        } finally {
            SyncRegistry.getInstance().getSyncSettings().setEnabled(false);
        }
    }
}
