package com.gallavio.contacts.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;

import app.sync.config.SyncRegistry;

import com.gallavio.testsupport.DeviceContacts;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Contacts backup: with the contacts source on, signing in runs ContactsSyncWorker, whose sync
 * reads the contacts of the device's address book account (a Google account, the type the app
 * accepts) through NativeContactManager and sends them as vCards to the server, which then holds
 * them; a contact of no account is not the address book's and stays on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookBackupTest {

    @Test
    public void theAddressBooksContactsReachTheServer() throws Exception {
        DeviceContacts.install();
        DeviceContacts.addAccount("ada@gmail.com", "com.google");
        DeviceContacts.add("ada@gmail.com", "com.google", "Ada Lovelace", "+39 06 1234");
        DeviceContacts.add(null, null, "Local Only", "+1 555 0000");
        DeviceContacts.add("ada@gmail.com", "com.google", "Alan Turing", "+44 20 5678");
        SignedInApp.startWorkManager();
        SignedInApp.startServer();
        SyncRegistry.getInstance().getSyncSettings().setEnabled(true);
        try (SignedInApp app = SignedInApp.signIn("carla")) {
            WorkInfo work = SignedInApp.awaitWork("SingleContactsSyncWork").get(0);

            assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
            String held = app.get("contact?action=get");
            assertTrue(held, held.contains("FN:Ada Lovelace\\r\\nTEL:+39 06 1234"));
            assertTrue(held, held.contains("FN:Alan Turing\\r\\nTEL:+44 20 5678"));
            assertFalse(held, held.contains("Local Only"));
        } finally {
            SyncRegistry.getInstance().getSyncSettings().setEnabled(false);
        }
    }
}
