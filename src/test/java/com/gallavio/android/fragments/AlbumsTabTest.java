/*
 * Signs in with one synced album, "Trip", made from a single uploaded picture. It grants the
 * storage and contacts permissions, then opens the main screen on the albums tab and waits for the
 * card. The test taps the floating button, names the new album in the prompt, and confirms. It
 * expects the item picker to start, aimed at source 2048.
 */
package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import uk.co.markormesher.android_fab.FloatingActionButton;

/**
 * The main screen's albums tab (AlbumsGridFragment): it shows a card for each of the user's albums,
 * a tapped card opens its album, and its button names a new album, then picks its pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTabTest {

    @Test
    public void theAddButtonNamesANewAlbumAndOpensThePictureItemPicker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager is started before signing in and syncing, ahead of any work those steps may
        // queue.
        SignedInApp.startWorkManager();
        try (SignedInApp signedIn = SignedInApp.signIn("albums")) {
            // upload returns the picture's id, which becomes the only item of the album synced as
            // "Trip".
            Albums.synced(signedIn, "Trip", signedIn.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3}));
            // Permissions are granted before the main screen opens, so the screen starts with them
            // already held.
            Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
                    "android.permission.WRITE_CONTACTS", "android.permission.ACCESS_MEDIA_LOCATION");
            AndroidMainScreen screen = ScreenRoute.<AndroidMainScreen>open(Controller.ScreenID.HOME_SCREEN_ID, null).get();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_album);
            // Idling runs the tab switch before the wait for the album's card starts.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            SignedInApp.await(() -> ShownText.of(screen).contains("Trip"), "the album's card");
            // Forgetting earlier starts makes the next started activity read below the one caused
            // by the button.
            Shadows.shadowOf(app).clearNextStartedActivities();

            ((FloatingActionButton) screen.findViewById(R.id.floating_action_button)).getCardView().performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // The name prompt is taken as the latest dialog shown after the button's click.
            AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) nameDialog.findViewById(R.id.alert_dialog_edit_text)).setText("Holidays");
            nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets the confirm button's posted work start the picker before it is read.
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            Intent picker = Shadows.shadowOf(app).getNextStartedActivity();
            assertEquals(AndroidPickItemsFromSource.class.getName(), picker.getComponent().getClassName());
            // A missing extra yields -1 and fails; 2048 is the source id the picker must be
            // pointed at.
            assertEquals(2048, picker.getIntExtra("AndroidPickItemsFromSource_refreshableId", -1));
        }
    }
}
