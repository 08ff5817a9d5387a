package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResetActivityTest {

    @Test
    public void schedulesTheResetInTheChosenDirection() throws Exception {
        SignedInApp.startWorkManager();
        // The source settings open it so (DetailedSourceSettingsView).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResetActivity.class).putExtra("source_tag", "contacts");
        ResetActivity screen = Robolectric.buildActivity(ResetActivity.class, intent).setup().get();
        assertEquals("Reset contacts", screen.getTitle().toString());

        screen.findViewById(R.id.radioDeviceToServer).performClick();
        screen.findViewById(R.id.resetButton).performClick();

        List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosByTag("ResetContactsSyncWork").get();
        assertEquals(1, work.size());
        // "Device to server" is direction 1 for the contacts sync worker.
        androidx.work.impl.WorkManagerImpl workManager = (androidx.work.impl.WorkManagerImpl)
                WorkManager.getInstance(RuntimeEnvironment.getApplication());
        java.util.concurrent.FutureTask<Integer> direction = new java.util.concurrent.FutureTask<>(() -> workManager
                .getWorkDatabase().workSpecDao().getWorkSpec(work.get(0).getId().toString()).input.getInt("RESET_DIRECTION_EXTRA", -1));
        new Thread(direction).start();
        assertEquals(1, (int) direction.get());
        assertTrue(screen.isFinishing());
    }
}
