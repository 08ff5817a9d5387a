package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidWatchfolderSelectionScreenTest {

    @Test
    public void autoUploadSwitchTurnsAutoUploadOnAndShowsTheFolders() throws Exception {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.setAutomaticImportEnabled(false);
        AndroidWatchfolderSelectionScreen screen =
                ScreenRoute.<AndroidWatchfolderSelectionScreen>open(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID, null).get();
        SwitchCompat autoUpload = screen.findViewById(R.id.settings_autoupload_global_switch);
        assertFalse(autoUpload.isChecked());
        assertEquals("Back up automatically", autoUpload.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.watchfolders_listview_container).getVisibility());

        autoUpload.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(configuration.isAutomaticImportEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.watchfolders_listview_container).getVisibility());
    }
}
