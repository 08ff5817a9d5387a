/*
 * Builds the contacts sync service through Robolectric, so it is created before binding, and
 * checks which bind intents get a binder.
 */
package com.gallavio.contacts.work;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncAdapterServiceTest {

    @Test
    public void bindsTheSyncAdapterOnlyForTheSyncAdapterAction() {
        ContactsSyncAdapterService service =
                Robolectric.buildService(ContactsSyncAdapterService.class).create().get();

        assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
        // Any other action, here VIEW, gets null, so only the sync framework's action binds the
        // service.
        assertNull(service.onBind(new Intent("android.intent.action.VIEW")));
    }
}
