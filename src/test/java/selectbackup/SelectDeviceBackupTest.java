package selectbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.mediametadata.MediaMetadataUtils;
import app.wiring.AppFactory;

import com.gallavio.android.activities.SelectDeviceBackupScreen;
import com.gallavio.android.source.media.AbstractMediaSource;
import com.gallavio.client.controller.BackupModeSelection;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.scanner.ImportMode;
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Select-device backup: once the account's quota is shown, the user picks the standard backup and
 * continues. The gallery's import mode becomes smart (the customization's share of the quota less the
 * used and trashed space), its first scan imports
 * the device's pictures, and the app moves on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
// The app's display manager keeps the context of the JVM's first test, so the test that opens the
// screen through it runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SelectDeviceBackupTest {

    @Test
    public void standardBackupImportsTheDevicePictures() throws Exception {
        SignedInApp.startWorkManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        FakeMediaStore store = FakeMediaStore.install();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0002.jpg");
        Files.write(picture.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 4, 5, 6, 7});
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture, "image/jpeg", 1_700_000_000_000L);
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // Space already taken in the cloud: 1300 bytes, 300 of them in the trash.
            app.upload("picture", "a.jpg", "image/jpeg", new byte[1000]);
            String trashed = app.upload("picture", "b.jpg", "image/jpeg", new byte[300]);
            app.post("media?action=delete&softdelete=true", "{\"data\":{\"ids\":[" + trashed + "]}}");
            long quota = Long.parseLong(app.get("media?action=get-storage-space").replaceAll("(?s).*\"quota\":(\\d+).*", "$1"));
            ActivityController<SelectDeviceBackupScreen> screen =
                    ScreenRoute.open(Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID, null);
            ScreenRoute.forgetStarted();
            TextView quotaText = screen.get().findViewById(R.id.select_device_backup_quota);
            SignedInApp.await(() -> quotaText.getText().toString().matches(".*\\d.*"), "the quota");

            assertEquals("Back up everything", ((TextView) screen.get()
                    .findViewById(R.id.select_device_backup_option_standard_radio_button)).getText().toString());
            screen.get().findViewById(R.id.select_device_backup_option_standard).performClick();
            screen.get().findViewById(R.id.fragment_select_device_backup_continue_button).performClick();

            assertEquals(ScreenRoute.intentFor(Controller.ScreenID.HOME_SCREEN_ID, null).getComponent(),
                    ScreenRoute.awaitNextStarted().getComponent());
            AbstractMediaSource gallery = (AbstractMediaSource) app.controller().getConnector().getSourceById(2048);
            // Smart import: up to the customization's share of the quota, less what is used (trash included).
            long share = (long) (quota * (app.controller().getCustomization().getSmartBackupThresholdPercentage() / 100.0));
            assertEquals(new ImportMode.Smart(share - 1300 - 300), gallery.getImportMode());
            SignedInApp.await(() -> MediaMetadataUtils.findItemByName("IMG_0002.jpg", gallery.getActiveTable()) != null,
                    "the device picture imported");
            assertNotNull(MediaMetadataUtils.findItemByName("IMG_0002.jpg", gallery.getActiveTable()));
        }
    }

    /**
     * The quota can't load (the server is down), so the standard backup is refused: the choice is
     * not stored, and the screen stays to be asked again.
     */
    @Test
    public void standardBackupWithoutQuotaIsNotStored() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("bob")) {
            BackupModeSelection selection = AppFactory.createDefaultController(app.controller().getCustomization());
            selection.setBackupMode(BackupMode.NONE);
            app.server.stop();
            try {
                ActivityController<SelectDeviceBackupScreen> screen = ScreenRoute.start(
                        new Intent(RuntimeEnvironment.getApplication(), SelectDeviceBackupScreen.class));
                Fragment fragment = screen.get().getSupportFragmentManager().getFragments().get(0);
                List<Object> effects = new CopyOnWriteArrayList<>();
                new ViewModelProvider(fragment).get(BackupSelectionViewModel.class).getEvents().subscribe(effects::add);
                screen.get().findViewById(R.id.select_device_backup_option_standard).performClick();
                screen.get().findViewById(R.id.fragment_select_device_backup_continue_button).performClick();
                SignedInApp.await(() -> effects.stream().anyMatch(e -> e instanceof BackupSelectionViewModel.BackupEffect.GenericError
                        && ((BackupSelectionViewModel.BackupEffect.GenericError) e).getThrowable() instanceof IllegalArgumentException),
                        "the standard backup refused");
            } finally {
                app.server.start();
            }
            assertEquals(BackupMode.NONE, selection.backupMode());
        }
    }
}
