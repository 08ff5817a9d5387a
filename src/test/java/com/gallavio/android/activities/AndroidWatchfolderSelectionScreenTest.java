/*
 * Turns on automatic upload from the watchfolder screen and checks the folder list. Two images in
 * different buckets go into the FakeMediaStore, and automatic import is switched off in the shared
 * configuration before the screen opens. A tap on the switch must then enable it in that same
 * configuration object and show the list container. Once loading ends, the list must hold both
 * folders.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;

import labelmodel.LabelEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidWatchfolderSelectionScreenTest {

    @Test
    public void autoUploadSwitchTurnsAutoUploadOnAndShowsTheFolders() throws Exception {
        // Installed before the screen opens, so its media queries can read the entries added
        // below.
        FakeMediaStore device = FakeMediaStore.install();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // The two entries share one timestamp but have different bucket names, which is why two
        // folders are expected.
        device.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(files, "beach.jpg"), "image/jpeg", 1700000000000L, "Camera");
        device.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(files, "chat.png"), "image/png", 1700000000000L, "Screenshots");
        Configuration configuration = Controller.getInstance().getConfiguration();
        // Forcing the setting off gives a known start: switch unchecked and folder list hidden.
        configuration.setAutomaticImportEnabled(false);
        AndroidWatchfolderSelectionScreen screen =
                ScreenRoute.<AndroidWatchfolderSelectionScreen>open(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID, null).get();
        SwitchCompat autoUpload = screen.findViewById(R.id.settings_autoupload_global_switch);
        assertFalse(autoUpload.isChecked());
        assertEquals("Back up automatically", autoUpload.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.watchfolders_listview_container).getVisibility());

        autoUpload.performClick();
        // Runs the main-looper tasks the click posted before the configuration and visibility are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(configuration.isAutomaticImportEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.watchfolders_listview_container).getVisibility());
        // The device's folders are listed once they are loaded.
        View loading = screen.findViewById(R.id.buckets_list_loading_message);
        // The folders load after the list becomes visible, so the test waits for the loading
        // message to disappear before reading the adapter.
        SignedInApp.await(() -> loading.getVisibility() == View.GONE, "the device folders");
        ListAdapter folders = ((ListView) screen.findViewById(R.id.watchfolders_listview)).getAdapter();
        // One folder per bucket, so Camera and Screenshots give a count of two.
        assertEquals(2, folders.getCount());
        assertEquals("Camera", ((LabelEntry) folders.getItem(0)).getName());
        assertEquals("Screenshots", ((LabelEntry) folders.getItem(1)).getName());
    }
}
