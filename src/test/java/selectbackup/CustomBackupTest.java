/*
 * Drives the custom path of select-device backup from start to finish. Three JPEGs with rising
 * dates go into a fake media store. After sign-in and accepted terms, the test opens the select
 * screen, picks custom and follows the manual backup intent into its own activity, where it opens
 * the single folder, taps the newest picture and uploads it. The picker's result is fed back to
 * the select screen, which starts home. Starting that home intent runs a scan, which is awaited
 * through ScanMessage before the two gallery tables are checked.
 */
package selectbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.ManualBackupActivity;
import com.gallavio.android.activities.SelectDeviceBackupScreen;
import com.gallavio.android.fragments.ManualBackupAdapter;
import com.gallavio.android.fragments.ManualBackupBucketAdapter;
import com.gallavio.android.source.media.AbstractMediaSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.zefiro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

/**
 * Select-device backup, custom: the user picks on the manual backup screen what goes up, and the
 * app moves on to the main screen. Its start-up scan leaves the other device pictures out of the
 * library (in the gallery's excluded table), so they are not uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomBackupTest {

    @Test
    public void customBackupUploadsOnlyThePickedPicture() throws Exception {
        SignedInApp.startWorkManager();
        // Without these grants the fake media store's pictures would not be readable by the scan
        // and the manual backup list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        FakeMediaStore store = FakeMediaStore.install();
        for (int i = 1; i <= 3; i++) { // IMG_3 is the newest, first in the manual backup's list
            File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_" + i + ".jpg");
            // The third byte is i, so the three files differ in content as well as in name.
            Files.write(picture.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) i});
            // Dates rise by 1 ms with i, so IMG_3 (the largest) sorts first.
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture, "image/jpeg", 1_700_000_000_000L + i);
        }
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            ScreenRoute.awaitNextStarted(); // the screen the sign-in moves on to
            PickedDocuments.acceptTerms(app);
            // The email request is cleared before the select screen is opened.
            app.controller().getConfiguration().setEmailRequestPending(false);
            ActivityController<SelectDeviceBackupScreen> screen =
                    ScreenRoute.open(Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID, null);
            // The record of started activities is cleared, so the next one read is the one started
            // by Continue.
            ScreenRoute.forgetStarted();
            screen.get().findViewById(R.id.select_device_backup_option_custom).performClick();
            screen.get().findViewById(R.id.fragment_select_device_backup_continue_button).performClick();

            // The manual backup screen: the user opens the folder, picks its newest picture and uploads it.
            Intent manual = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
            // Cleared again before the picker runs, so the home intent awaited later is the first
            // one started after the picker.
            ScreenRoute.forgetStarted();
            ActivityController<ManualBackupActivity> picker = ScreenRoute.start(manual);
            RecyclerView list = picker.get().findViewById(R.id.fragment_manual_backup_recyclerview);
            // The list first shows folders; all three files are in the cache directory, and the
            // wait expects exactly one folder row.
            SignedInApp.await(() -> list.getAdapter() instanceof ManualBackupBucketAdapter && list.getChildCount() == 1,
                    "the device folders");
            list.getChildAt(0).performClick();
            // Tapping the folder swaps in the picture adapter, which must show all three pictures
            // before one is picked.
            SignedInApp.await(() -> list.getAdapter() instanceof ManualBackupAdapter && list.getChildCount() == 3,
                    "the folder's pictures");
            // Row 0 is IMG_3, the newest, so it is the only one picked.
            list.getChildAt(0).performClick();
            // choose reports whether the upload menu item was found and run.
            assertTrue(ScreenMenu.choose(picker.get(), R.id.menu_manual_backup_upload));
            SignedInApp.await(() -> picker.get().isFinishing(), "the manual backup screen to close");
            // Robolectric does not pass results between activities, so the picker's result code
            // and intent are given to the select screen by hand, keyed by the manual intent it
            // started.
            shadowOf(screen.get()).receiveResult(manual, shadowOf(picker.get()).getResultCode(),
                    shadowOf(picker.get()).getResultIntent());
            Intent home = ScreenRoute.awaitNextStarted();
            assertEquals(ScreenRoute.intentFor(Controller.ScreenID.HOME_SCREEN_ID, null).getComponent(), home.getComponent());
            AbstractMediaSource gallery = (AbstractMediaSource) app.controller().getConnector().getSourceById(2048);
            // The wait is for getTable to hold 2 rows, the two pictures not picked, before home is
            // started.
            SignedInApp.await(() -> rowCount(gallery.getTable()) == 2, "the other two left out");

            // The main screen's start-up scan, once it ends.
            List<BusMessage> scans = new CopyOnWriteArrayList<>();
            // The list is copy-on-write, so the await's stream can go over it while bus messages
            // are added from other threads.
            BusListener listener = new BusListener() {
                @Override
                public void onMessage(BusMessage message) {
                    scans.add(message);
                }
            };
            // The listener is registered before home starts, so the scan's message can't be
            // missed.
            GlobalEventBus.register(ScanMessage.class, listener);
            ScreenRoute.start(home);
            SignedInApp.await(() -> scans.stream().anyMatch(m -> ((ScanMessage) m).getCount() == 1), "the start-up scan");
            // Unregistering keeps the listener from collecting messages after this wait.
            GlobalEventBus.unregister(ScanMessage.class, listener);

            // Only the picked picture is in the active table, while getTable still holds the other
            // two.
            assertEquals(List.of("IMG_3.jpg"), SignedInApp.rows(gallery.getActiveTable(), "name"));
            assertEquals(2, rowCount(gallery.getTable()));
        }
    }

    /**
     * Any failure while reading gives -1, which never equals 2, so the await keeps polling instead
     * of throwing.
     */
    private static int rowCount(Table table) {
        try {
            return SignedInApp.rows(table, "name").size();
        } catch (Exception e) {
            return -1;
        }
    }
}
