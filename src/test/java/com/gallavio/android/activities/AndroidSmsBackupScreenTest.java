package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.controller.snapshotbackup.SnapshotBackupController;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.DeviceMessages;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

/**
 * The messages page (Configuration, Messages): backing up records the device's text messages in a
 * backup file (an .smsbk, imported into the files source) uploaded to the user's cloud files, and
 * shows the backup made; restoring puts the messages of the backup file the user picks back on the
 * device. A later backup, with new messages, replaces the cloud copy.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class AndroidSmsBackupScreenTest {

    @Test
    public void backsUpTheMessagesAndRestoresThemFromTheBackupPicked() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("texter")) {
            // The user has accepted the terms and given an email, without which the app uploads nothing.
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            DeviceMessages.install();
            DeviceMessages.receive("+15550100", "See you at noon", 1_600_000_000_000L);
            DeviceMessages.receive("+15550101", "On my way", 1_600_000_100_000L);
            List<String> messages = DeviceMessages.shown();
            AndroidSmsBackupScreen screen = ScreenRoute.<AndroidSmsBackupScreen>open(
                    Controller.ScreenID.SMS_BACKUP_SCREEN, null).get();
            TextView last = screen.findViewById(R.id.snapshot_page_backup_subdescription);

            screen.findViewById(R.id.snapshot_backup).performClick();

            SignedInApp.await(() -> !last.getText().toString().startsWith("Last backup:  messages"), "the backup");
            assertTrue(last.getText().toString(), last.getText().toString().startsWith("Last backup: 2 messages, "));
            SignedInApp.await(() -> ServerInput.answers(app, "media/file?action=get", ".smsbk\""), "the backup file uploaded");

            // The device's messages are lost; the user restores them from the backup.
            DeviceMessages.clear();
            screen.findViewById(R.id.snapshot_restore).performClick();
            ShadowActivity.IntentForResult pick = ScreenRoute.awaitStartedForResult(screen, AndroidPickItemsFromSource.class);
            AndroidPickItemsFromSource picker = ScreenRoute.<AndroidPickItemsFromSource>start(pick.intent).get();
            RecyclerView list = picker.findViewById(R.id.fullsource_gridview);
            SignedInApp.await(() -> layout(list) > 0 && list.getChildAt(0).hasOnClickListeners()
                    && list.getChildAt(0).performClick(), "the backup file in the picker");
            picker.invalidateOptionsMenu();
            assertTrue(ScreenMenu.choose(picker, R.id.menuid_pick_items_from_source_done));
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

            SignedInApp.await(() -> DeviceMessages.shown().size() == 2, "the messages restored");
            assertEquals(messages, DeviceMessages.shown());

            // A new message: the next backup file, of the same name, holds more, and replaces the cloud copy.
            File backup = new File(screen.getFilesDir(), SnapshotBackupController.buildFileName("SMS", "smsbk"));
            byte[] first = read(backup);
            DeviceMessages.receive("+15550102", "Here", 1_600_000_200_000L);
            screen.findViewById(R.id.snapshot_backup).performClick();
            SignedInApp.await(() -> !Arrays.equals(first, read(backup)), "the second backup");
            SignedInApp.await(() -> Arrays.equals(read(backup), cloudCopy(app)), "the second backup in the cloud");
        }
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** The content of the user's one cloud file, or null. */
    private static byte[] cloudCopy(SignedInApp app) {
        try {
            Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(app.get("media/file?action=get"));
            if (!id.find()) {
                return null;
            }
            HttpURLConnection c = (HttpURLConnection) new URL(app.server.getBaseUrl()
                    + "/sapi/download/file?action=get&id=" + id.group(1)).openConnection();
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((app.user + ":password").getBytes(StandardCharsets.UTF_8)));
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static int layout(RecyclerView list) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list.getChildCount();
    }
}
