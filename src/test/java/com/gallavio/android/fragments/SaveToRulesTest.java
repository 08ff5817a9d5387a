/*
 * Opens the save-to screen twice for the same cloud picture. Between the two openings the user
 * opens the only folder under Pictures and presses save. The first opening must show the Pictures
 * path and the second the Trips path. Both openings go through openSaveTo with one
 * SaveItemsHandler taken from the main screen's gallery, and shownPath reads the path label each
 * time.
 */
package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidSaveToScreen;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The save-to file browser opens on the gallery's save location (its Pictures folder) the first
 * time, and on the folder the user saved into last time after that.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveToRulesTest {

    @Test
    public void theBrowserOpensWhereTheUserSavedLastTime() throws Exception {
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath()); // as on a device
        File trips = new File(pictures, "Trips");
        trips.mkdirs();
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("resaver")) {
            Long id = CloudPictures.listed(app, "lake.jpg", new byte[] {1, 2, 3});
            AndroidMainScreen main = ScreenRoute.openMainScreen();
            // Fetched once and reused, so both openings go through the same handler and presenter.
            SaveItemsHandler saving = (SaveItemsHandler) gallery(main).getPresenter().getFileHandler();

            AndroidSaveToScreen first = openSaveTo(main, saving, id);
            assertEquals(pictures.getPath(), shownPath(first));
            ListView folders = first.findViewById(R.id.frafilebrowser_list);
            // Exactly one row means Trips is the only folder under Pictures, which is why row 0 is
            // clicked below.
            SignedInApp.await(() -> folders.getAdapter().getCount() == 1, "the Trips folder");
            // Rows exist only after layout, so getChildAt(0) would otherwise return null.
            folders.measure(1080, 1920);
            folders.layout(0, 0, 1080, 1920);
            folders.performItemClick(folders.getChildAt(0), 0, 0);
            // No result is passed on to the main screen here, so the second opening's path depends
            // only on what the folder click and the save tap did.
            first.findViewById(R.id.saveto_btnsave).performClick();

            AndroidSaveToScreen second = openSaveTo(main, saving, id);
            assertEquals(trips.getPath(), shownPath(second));
        }
    }

    /**
     * Asks the handler to save the one item, polls the main screen's started-for-result queue
     * until an intent for AndroidSaveToScreen appears (other intents are consumed and dropped),
     * then starts that screen from it.
     */
    private static AndroidSaveToScreen openSaveTo(AndroidMainScreen main, SaveItemsHandler saving, Long id)
            throws Exception {
        saving.saveItems(new Vector<>(List.of(id)), false, main, null, null, false, false);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        SignedInApp.await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null && AndroidSaveToScreen.class.getName().equals(next.intent.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        }, "the save-to screen");
        return ScreenRoute.<AndroidSaveToScreen>start(started[0].intent).get();
    }

    /**
     * Reads the text of the browser's path label; the assertions compare it with File.getPath(),
     * so the label must show the plain path.
     */
    private static String shownPath(AndroidSaveToScreen screen) {
        return ((TextView) screen.findViewById(R.id.frafilebrowser_path)).getText().toString();
    }

    /**
     * Returns the first GalleryChronologicalView found among the main screen's fragments' child
     * fragments, or null if there is none.
     */
    private static GalleryChronologicalView gallery(AndroidMainScreen main) {
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                if (page instanceof GalleryChronologicalView) {
                    return (GalleryChronologicalView) page;
                }
            }
        }
        return null;
    }
}
