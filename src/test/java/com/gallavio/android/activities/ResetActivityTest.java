/*
 * Installs device contacts, starts the work manager and turns sync on, so the contacts screen
 * shows its reset button. Clicking that button must start the reset screen. There, choosing device
 * to server and pressing reset must schedule exactly one work tagged ResetContactsSyncWork and
 * finish the screen. The direction is read back from the scheduled work's stored input. The
 * finally block turns the registry's sync setting off again, whether or not the test passes.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.sync.config.SyncRegistry;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.DeviceContacts;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With the contacts backup on, the contacts screen offers a reset; the reset screen schedules the
 * reset in the direction the user chooses.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetActivityTest {

    @Test
    public void schedulesTheResetInTheChosenDirection() throws Exception {
        DeviceContacts.install();
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("rita")) {
            SyncRegistry.getInstance().getSyncSettings().setEnabled(true);
            AndroidContactsScreen contacts = ScreenRoute.<AndroidContactsScreen>open(
                    Controller.ScreenID.CONTACTS_SCREEN_ID, null).get();
            View reset = contacts.findViewById(R.id.sourcebasicsettings_resetbtn);
            assertEquals(View.VISIBLE, reset.getVisibility());
            ScreenRoute.forgetStarted();

            reset.performClick();
            // The intent is read from the contacts activity's own started activities, then started
            // by hand with ScreenRoute.start.
            Intent intent = shadowOf(contacts).getNextStartedActivity();
            assertEquals(ResetActivity.class.getName(), intent.getComponent().getClassName());
            ResetActivity screen = ScreenRoute.<ResetActivity>start(intent).get();
            assertEquals("Reset contacts", screen.getTitle().toString());
            screen.findViewById(R.id.radioDeviceToServer).performClick();
            screen.findViewById(R.id.resetButton).performClick();

            List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosByTag("ResetContactsSyncWork").get();
            // Exactly one tagged work proves a single reset was scheduled, so the work at index 0
            // below is that one.
            assertEquals(1, work.size());
            // "Device to server" is direction 1 for the contacts sync worker.
            androidx.work.impl.WorkManagerImpl workManager = (androidx.work.impl.WorkManagerImpl)
                    WorkManager.getInstance(RuntimeEnvironment.getApplication());
            // The work spec is read from WorkManager's Room database on another thread, since Room
            // refuses main-thread queries unless allowed. A missing extra yields -1, which fails
            // the check.
            java.util.concurrent.FutureTask<Integer> direction = new java.util.concurrent.FutureTask<>(() -> workManager
                    .getWorkDatabase().workSpecDao().getWorkSpec(work.get(0).getId().toString()).input.getInt("RESET_DIRECTION_EXTRA", -1));
            new Thread(direction).start();
            // get blocks until the other thread's read is done and returns its value.
            assertEquals(1, (int) direction.get());
            assertTrue(screen.isFinishing());
        } finally {
            SyncRegistry.getInstance().getSyncSettings().setEnabled(false);
        }
    }
}
