package com.gallavio.folders.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallavio.folders.FolderPath;
import com.gallavio.folders.ui.model.FolderPickerContract;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Picking a destination folder: open a subfolder, confirm, and the screen answers with its path. */
@RunWith(RobolectricTestRunner.class)
public class FoldersPickerScreenTest {

    @Test
    public void answersWithThePathOfTheFolderOpenedWhenConfirmed() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String trips = ServerInput.post(app, "media/folder?action=save", "{\"data\":{\"name\":\"Trips\"}}")
                    .replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            Intent intent = new FolderPickerContract().createIntent(RuntimeEnvironment.getApplication(),
                    FolderPickerContract.getMoveConfiguration());
            FoldersPickerScreen screen = ScreenRoute.<FoldersPickerScreen>start(intent).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Trips"), "Trips listed");
            assertEquals("Move to folder", screen.getTitle().toString());
            assertEquals("Move here", ((TextView) screen.findViewById(R.id.folders_picker_add_button)).getText().toString());

            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "Trips")).performClick();
            SignedInApp.await(() -> screen.pickerFragment().currentPath() != null
                    && trips.equals(screen.pickerFragment().currentPath().guid()), "Trips opened");
            SignedInApp.await(() -> ShownText.of(screen).contains("This folder has no subfolders."), "empty folder told");
            screen.findViewById(R.id.folders_picker_add_button).performClick();

            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
            FolderPath picked = (FolderPath) Shadows.shadowOf(screen).getResultIntent().getSerializableExtra("RESULT_PATH");
            assertEquals(trips, picked.guid());
        }
    }
}
