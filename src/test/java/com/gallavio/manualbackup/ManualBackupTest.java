/*
 * Puts two small picture files into a FakeMediaStore, signs in and opens the manual backup screen.
 * It then drives the screen through its two lists: first the device folders, then the pictures of
 * one folder. The menu is read and tapped through the helpers shownMenu and tap, which idle the
 * main looper so the screen's menu and title reflect each step. After the upload the test checks
 * the screen's result, waits for UploadWorker and reads the imported row back from source 2048.
 */
package com.gallavio.manualbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.ManualBackupActivity;
import com.gallavio.android.fragments.ManualBackupAdapter;
import com.gallavio.android.fragments.ManualBackupBucketAdapter;
import com.gallavio.android.work.media.transfer.upload.UploadWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Manual backup: the screen lists the device folders with pictures not yet in the cloud (its menu
 * offers no select or upload item there); the user opens one, tries Select all and Select none,
 * picks the two pictures and taps Back up in the menu shown. The pictures become rows of the gallery
 * source, queued for upload (UploadWorker runs), and the screen ends telling how many it sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualBackupTest {

    @Test
    public void selectedDevicePicturesAreImportedAndQueuedForUpload() throws Exception {
        // Started before the upload is triggered, so UploadWorker can run and be awaited.
        SignedInApp.startWorkManager();
        // Installed and filled before sign-in, so the screen finds both pictures when it first
        // lists the device folders.
        FakeMediaStore store = FakeMediaStore.install();
        for (String name : new String[] {"IMG_0001.jpg", "IMG_0002.jpg"}) {
            File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            // Each file holds five bytes, the size checked at the end.
            Files.write(picture.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3});
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture, "image/jpeg", 1_700_000_000_000L);
        }
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            ActivityController<ManualBackupActivity> screen =
                    ScreenRoute.open(Controller.ScreenID.MANUAL_BACKUP_SCREEN_ID, null);
            RecyclerView list = screen.get().findViewById(R.id.fragment_manual_backup_recyclerview);

            // Both files live in the same cache directory, and exactly one folder row is expected.
            SignedInApp.await(() -> list.getAdapter() instanceof ManualBackupBucketAdapter
                    && list.getChildCount() == 1, "the device folders");
            Menu folders = shownMenu(screen.get());
            // On the folder list the select and upload items must be absent from the menu, not
            // just disabled.
            assertNull(folders.findItem(R.id.menu_manual_backup_select_all));
            assertNull(folders.findItem(R.id.menu_manual_backup_select_none));
            assertNull(folders.findItem(R.id.menu_manual_backup_upload));
            list.getChildAt(0).performClick();
            // Clicking the folder swaps the adapter to the picture list, with one row per file.
            SignedInApp.await(() -> list.getAdapter() instanceof ManualBackupAdapter
                    && list.getAdapter().getItemCount() == 2, "the folder's pictures");
            tap(screen.get(), R.id.menu_manual_backup_select_all);
            // The title tracks the selection: "2 selected" after Select all, and "Select items"
            // once none is selected.
            SignedInApp.await(() -> "2 selected".contentEquals(screen.get().getTitle()), "all selected");
            tap(screen.get(), R.id.menu_manual_backup_select_none);
            SignedInApp.await(() -> "Select items".contentEquals(screen.get().getTitle()), "none selected");
            // Picks the two pictures one by one by clicking their rows.
            list.getChildAt(0).performClick();
            list.getChildAt(1).performClick();
            SignedInApp.await(() -> "2 selected".contentEquals(screen.get().getTitle()), "the two picked");
            tap(screen.get(), R.id.menu_manual_backup_upload);

            SignedInApp.await(() -> screen.get().isFinishing(), "the screen to close");
            assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
            // The default of 0 makes a missing count extra fail the check.
            assertEquals(2, shadowOf(screen.get()).getResultIntent().getIntExtra("RESULT_UPLOADED_ITEMS_COUNT", 0));
            List<WorkInfo> works = SignedInApp.awaitWork(UploadWorker.class.getName());
            // Only the first work record is checked for success.
            assertEquals(WorkInfo.State.SUCCEEDED, works.get(0).getState());
            StorageRecord item = MediaMetadataUtils.findItemByName("IMG_0001.jpg",
                    app.controller().getConnector().getSourceById(2048).getActiveTable());
            // 5 is the byte length written for each file.
            assertEquals(5L, item.getLong(item.getColumnIndex("size")));
        }
    }

    /** The menu the screen shows now. */
    private static Menu shownMenu(ManualBackupActivity screen) {
        // Idling runs pending main-thread work, such as a menu rebuild after a selection change,
        // before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getOptionsMenu();
    }

    /** Taps the item of the menu the screen shows. */
    private static void tap(ManualBackupActivity screen, int itemId) {
        // performIdentifierAction returns false when no shown item has that id, so asserting true
        // catches an item missing from the current menu.
        assertTrue(shownMenu(screen).performIdentifierAction(itemId, 0));
        // Idles again so that any work the action posted has run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
