/*
 * Drives one cloud picture from the main screen's gallery to a folder the user picks. The
 * gallery's file handler asks to save the item, the save-to screen's intent is taken from the main
 * screen's started activities, and the save-to screen is started from it. A row is tapped in its
 * folder list and save is pressed. The result is handed back to the main screen by hand, and the
 * test waits for DownloadWorker and compares the saved file's bytes with the uploaded ones.
 */
package com.gallavio.android.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidSaveToScreen;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.android.work.media.transfer.download.DownloadWorker;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Saving a cloud picture where the user chooses: the main screen's grid asks to save it with the
 * save-to screen (as item pages of a source without sync do), the user opens a folder in the
 * save-to file browser and taps save; the picture is downloaded into that folder.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveToFileBrowserTest {

    @Test
    public void pictureIsSavedIntoTheChosenFolder() throws Exception {
        // Gives the root path a Robolectric filesystem of 100,000 blocks, 90,000 of them free and
        // available, so any free-space query made while saving sees room.
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        // As on a device, the public folders are inside the external storage; the browser opens on
        // the gallery's save location, Pictures, where the user keeps a Trips folder.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        File folder = new File(pictures, "Trips");
        // Trips must exist before the browser lists Pictures, or it never becomes a row; the
        // boolean mkdirs returns is not checked.
        folder.mkdirs();
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("saver")) {
            byte[] content = {7, 6, 5, 4, 3};
            // The Long id returned here is the one saveItems takes below, wrapped in a one-element
            // Vector.
            Long id = CloudPictures.listed(app, "lake.jpg", content);
            AndroidMainScreen main = ScreenRoute.openMainScreen();
            ScreenRoute.forgetStarted();
            GalleryChronologicalView gallery = null;
            // Searches two levels, the activity's fragments and then each one's child fragments;
            // the last match wins, and if none matches gallery stays null and the next call throws
            // a NullPointerException, failing the test.
            for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (page instanceof GalleryChronologicalView) {
                        gallery = (GalleryChronologicalView) page;
                    }
                }
            }
            ((SaveItemsHandler) gallery.getPresenter().getFileHandler())
                    .saveItems(new Vector<>(List.of(id)), false, main, null, null, false, false);
            // A one-element array, because the lambda can only capture effectively final locals
            // but must hand the found request back out.
            ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            SignedInApp.await(() -> {
                // Each poll takes the next recorded start off the queue, so intents for other
                // activities are consumed and skipped until the save-to screen's shows up.
                ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
                if (next != null && AndroidSaveToScreen.class.getName().equals(next.intent.getComponent().getClassName())) {
                    started[0] = next;
                }
                return started[0] != null;
            }, "the save-to screen");
            ShadowActivity.IntentForResult request = started[0];
            // Started from the very intent the main screen sent, so the screen sees the extras
            // saveItems put in it.
            AndroidSaveToScreen saveTo = ScreenRoute.<AndroidSaveToScreen>start(request.intent).get();

            ListView folders = saveTo.findViewById(R.id.frafilebrowser_list);
            SignedInApp.await(() -> folders.getAdapter() != null && folders.getAdapter().getCount() > 0, "the folders");
            // A ListView creates its row views only during layout, so without measure and layout
            // getChildAt would return null; the plain sizes used as measure specs leave the mode
            // bits zero, i.e. UNSPECIFIED.
            folders.measure(1080, 1920);
            folders.layout(0, 0, 1080, 1920);
            // Stays -1 if no adapter item equals the Trips File; if several match, the last one is
            // used.
            int row = -1;
            for (int i = 0; i < folders.getAdapter().getCount(); i++) {
                if (folder.equals(folders.getAdapter().getItem(i))) {
                    row = i;
                }
            }
            // Position and id are both the row index.
            folders.performItemClick(folders.getChildAt(row), row, row);
            saveTo.findViewById(R.id.saveto_btnsave).performClick();
            // The result code is checked on the save-to screen before anything is passed on.
            assertEquals(Activity.RESULT_OK, shadowOf(saveTo).getResultCode());
            // Robolectric does not carry results between activities; receiveResult delivers this
            // result to the main screen's onActivityResult for the request made with the same
            // intent.
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(saveTo).getResultIntent());

            SignedInApp.awaitWork(DownloadWorker.class.getName());
            File saved = new File(folder, "lake.jpg");
            // Existence is awaited first because the worker's finish may come before the file is
            // visible; the byte comparison then catches partial or wrong content.
            SignedInApp.await(saved::exists, "the picture in " + folder);
            assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        }
    }
}
