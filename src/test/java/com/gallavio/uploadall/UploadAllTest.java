package com.gallavio.uploadall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.MediaStore;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.SelectDeviceBackupScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.scanner.ScanMessage;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The device's backup at the main screen's start, with no backup mode chosen: the first sync
 * (BackupImporter) finds the cloud library holding items and imports nothing (the gallery is set
 * to import nothing by default); the device's pictures are set aside (the gallery's excluded
 * table) for the user to choose, at that start and the next, and none is uploaded. The main
 * screen's highlights tab then shows the card that asks the user to choose the backup mode.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadAllTest {

    @Test
    public void withNoBackupModeTheDevicePicturesWaitForTheUsersChoice() throws Exception {
        SignedInApp.startWorkManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        FakeMediaStore store = FakeMediaStore.install();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0003.jpg");
        Files.write(picture.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 8, 9});
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture, "image/jpeg", 1_700_000_000_000L);
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            app.upload("picture", "cloud.jpg", "image/jpeg", new byte[] {1, 2, 3}); // from another device
            List<BusMessage> scans = new CopyOnWriteArrayList<>();
            BusListener listener = new BusListener() {
                @Override
                public void onMessage(BusMessage message) {
                    scans.add(message);
                }
            };
            GlobalEventBus.register(ScanMessage.class, listener);

            ActivityController<?> main = ScreenRoute.open(Controller.ScreenID.HOME_SCREEN_ID, null);
            SignedInApp.await(() -> !app.controller().getConfiguration().isMediaFirstSync()
                    && !scans.isEmpty() && count(scans, 0) == count(scans, 1), "the first sync and its scans to end");
            main.pause().stop();
            scans.clear();
            main.start(); // the next start of the main screen
            SignedInApp.await(() -> count(scans, 1) == 1, "the next start's scan");
            GlobalEventBus.unregister(ScanMessage.class, listener);

            Table gallery = app.controller().getConnector().getSourceById(2048).getActiveTable();
            Table setAside = app.controller().getConnector().getSourceById(2048).getTable();
            assertEquals(List.of("IMG_0003.jpg"), SignedInApp.rows(setAside, "name"));
            assertNull(MediaMetadataUtils.findItemByName("IMG_0003.jpg", gallery));
            assertFalse(app.get("media/picture?action=get").contains("IMG_0003.jpg"));

            // The main screen's highlights tab, opened again, shows the card that asks the user to
            // choose; tapped, it opens the backup choice.
            AndroidMainScreen screen = ScreenRoute.openMainScreen();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_highlights);
            String title = screen.getString(R.string.backup_mode_hint_card_title);
            SignedInApp.await(() -> ShownText.of(screen).contains(title), "the backup mode card");
            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), title)).performClick();
            assertEquals(SelectDeviceBackupScreen.class.getName(), ScreenRoute.awaitNextStarted().getComponent().getClassName());
        }
    }

    /** The scans started (0) or ended (1) so far. */
    private static long count(List<BusMessage> scans, int type) {
        return scans.stream().filter(m -> ((ScanMessage) m).getCount() == type).count();
    }
}
