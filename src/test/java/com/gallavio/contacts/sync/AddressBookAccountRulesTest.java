/*
 * Each test fills DeviceContacts with accounts and contacts, builds a NativeContactManager over
 * the app's sync settings and checks which account it picked and which contacts it reads. setUp
 * installs the contacts and takes the settings; the after-method clears the stored address book so
 * one test's choice doesn't carry into the next.
 */
package com.gallavio.contacts.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.sync.config.SyncRegistry;
import app.sync.config.SyncSettings;

import com.gallavio.android.AppInitializer;
import com.gallavio.testsupport.DeviceContacts;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Which contacts the backup reads: NativeContactManager, with the app's sync settings, takes the
 * stored address book, else an account of an accepted type (com.google) known to the account
 * manager, else one that only the device's contacts name; with none it reads nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookAccountRulesTest {

    /**
     * The same settings object is handed to each manager, so what a test stores here decides the
     * manager's pick.
     */
    private SyncSettings settings;

    @Before
    public void setUp() {
        // Called only for its side effect; the returned instance is unused.
        AppInitializer.getInstanceCompat(RuntimeEnvironment.getApplication());
        DeviceContacts.install();
        settings = SyncRegistry.getInstance().getSyncSettings();
    }

    @After
    public void forgetAddressBook() {
        settings.setNativeAddressbook(null, null);
    }

    private NativeContactManager contacts() {
        SyncRegistry registry = SyncRegistry.getInstance();
        NativeContactManager manager = new NativeContactManager(RuntimeEnvironment.getApplication(),
                registry.getAccountSettings(), settings);
        // Tests read the manager only after ensureAccount has run.
        manager.ensureAccount();
        return manager;
    }

    @Test
    public void theStoredAddressBookIsReadThoughAnotherAccountIsKnown() throws Exception {
        DeviceContacts.addAccount("ada@gmail.com", "com.google");
        DeviceContacts.add("ada@gmail.com", "com.google", "Ada Lovelace", "+39 06 1234");
        DeviceContacts.add("bob@gmail.com", "com.google", "Bob Byte", "+1 555 0101");
        // The stored choice names Bob's account though the account manager knows only Ada's.
        settings.setNativeAddressbook("bob@gmail.com", "com.google");

        NativeContactManager manager = contacts();

        assertEquals("bob@gmail.com", manager.getAccountName());
        // One key comes back: Ada's contact is left out even though her account is known.
        assertEquals(List.of("2"), manager.getAllItemsKeys());
    }

    @Test
    public void anAccountOnlyTheContactsNameIsChosenWhenTheAccountManagerHasNone() throws Exception {
        // The only account the account manager knows is of a type outside com.google.
        DeviceContacts.addAccount("me@corp.example", "com.example.corp");
        DeviceContacts.add("me@corp.example", "com.example.corp", "Work Mate", "+1 555 0199");
        // This contact names a com.google account that the account manager doesn't know; it is the
        // only accepted-type account in sight.
        DeviceContacts.add("old@gmail.com", "com.google", "Alan Turing", "+44 20 5678");

        NativeContactManager manager = contacts();

        assertEquals("old@gmail.com", manager.getAccountName());
        // Only Alan's contact counts; the work contact's account is of another type.
        assertEquals(1, manager.getItemCount());
    }

    @Test
    public void withNoAccountOfAnAcceptedTypeNothingIsRead() throws Exception {
        DeviceContacts.addAccount("me@corp.example", "com.example.corp");
        DeviceContacts.add("me@corp.example", "com.example.corp", "Work Mate", "+1 555 0199");
        // A contact of no account offers no account to choose.
        DeviceContacts.add(null, null, "Local Only", "+1 555 0000");

        NativeContactManager manager = contacts();

        // With no accepted account, the name is null, the count zero and the key list empty.
        assertNull(manager.getAccountName());
        assertEquals(0, manager.getItemCount());
        assertEquals(List.of(), manager.getAllItemsKeys());
    }
}
