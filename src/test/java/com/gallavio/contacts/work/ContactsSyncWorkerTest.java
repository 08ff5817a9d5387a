package com.gallavio.contacts.work;

import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;

import app.sync.config.SyncRegistry;

import com.gallavio.testsupport.SignedInApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Contacts backup: with the contacts source on and the permission granted, signing in starts the
 * contacts sync components, which enqueue ContactsSyncWorker; it runs the sync engine (the SyncML
 * protocol engine itself is a stand-in, so nothing reaches the server).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncWorkerTest {

    @Test
    public void signingInRunsAContactsSync() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        SignedInApp.startWorkManager();
        SignedInApp.startServer();
        SyncRegistry.getInstance().getSyncSettings().setEnabled(true);
        List<ContactsSyncStatus> statuses = new CopyOnWriteArrayList<>();
        ContactsSyncStatusHolder.getInstance().observeStatus().subscribe(statuses::add);

        try (SignedInApp app = SignedInApp.signIn("dora")) {
            WorkInfo work = SignedInApp.awaitWork("SingleContactsSyncWork").get(0);

            assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
            assertEquals(List.of(ContactsSyncStatus.Running, ContactsSyncStatus.Idle),
                    statuses.subList(statuses.size() - 2, statuses.size()));
        } finally {
            SyncRegistry.getInstance().getSyncSettings().setEnabled(false);
        }
    }
}
