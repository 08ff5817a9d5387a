/*
 * Signs in, grants both call-log permissions and opens the call-log screen with no extras, then
 * checks the auto-off backup description. It taps restore and inspects the intent that tap starts.
 * The picker's configuration travels as a serializable extra, so the test reads it back and checks
 * that it asks for a single item filtered to the callbk extension.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opened from the configuration page (no extras), the call log page shows its backup and restore
 * texts; restore opens the picker of the user's call log backups.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidCallLogBackupScreenTest {

    @Test
    public void restoreOpensThePickerOfCallLogBackups() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // Granted before the screen opens, so any permission check the screen makes at start
            // already sees both.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
            AndroidCallLogBackupScreen screen = ScreenRoute.<AndroidCallLogBackupScreen>open(
                    Controller.ScreenID.CALL_LOG_BACKUP_SCREEN, null).get();
            assertEquals(screen.getString(R.string.call_log_page_backup_description_auto_off),
                    ((TextView) screen.findViewById(R.id.snapshot_page_backup_description)).getText().toString());
            // Clears the intents recorded so far, so the await below returns the one started by
            // the restore tap and not an earlier one.
            ScreenRoute.forgetStarted();

            screen.findViewById(R.id.snapshot_restore).performClick();

            Intent picker = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidPickItemsFromSource.class.getName(), picker.getComponent().getClassName());
            // The extra key is the picker's class name joined to requestConfiguration with no
            // separator; a different key yields null and a NullPointerException on the next line.
            AndroidPickItemsFromSource.Config config = (AndroidPickItemsFromSource.Config)
                    picker.getSerializableExtra("AndroidPickItemsFromSourcerequestConfiguration");
            assertTrue(config.isSingleItem);
            assertEquals("callbk", config.extensionsFilter.getExtensionsString());
        }
    }
}
