package com.gallavio.android.work.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.platform.ServiceLocator;

import androidx.work.WorkInfo;

import com.gallavio.android.activities.AndroidLabelPickerScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.LabelPickerRoute;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A picture another device moved to the trash, still shown in the app before its refresh, is refused
 * when the user adds it to an album, as a missing picture and another user's are; after the refresh
 * the album's card counts the one picture it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumAddTrashedElsewhereTest {

    @Test
    public void aTrashedMissingOrOtherUsersPictureIsNotAdded() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("ines")) {
            SignedInApp.awaitStartRefresh();
            String sole = app.upload("picture", "sole.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            String mare = app.upload("picture", "mare.jpg", "image/jpeg", CloudPictures.image("jpg", 30, 40));
            String album = Albums.synced(app, "Gita", sole).getGuid();
            AndroidMainScreen main = ScreenRoute.openMainScreen();
            SignedInApp.awaitWork("SingleRefreshWork", 2); // the main screen's own refresh, 2 s after it opens

            // The picture is picked into the album; before the app adds it, another device moves it to the trash.
            AndroidLabelPickerScreen picker = LabelPickerRoute.pick(main, mare, "Gita");
            app.post("media/picture?action=delete&softdelete=true", "{\"data\":{\"pictures\":[\"" + mare + "\"]}}");
            LabelPickerRoute.answer(main, picker);
            assertEquals(WorkInfo.State.FAILED, SignedInApp.awaitWork(LabelAddItemsWorker.class.getName()).get(0).getState());
            // A picture deleted for good and another user's, in LabelAddItemsWorker's call.
            String other = ServerInput.uploadAs(app, "olga" + app.user, "picture", "olga.jpg", "image/jpeg", CloudPictures.image("jpg", 30, 30));
            for (String item : new String[] {"999999", other}) {
                String answer = app.post("label?action=add-item", "{\"data\":{\"labelid\":\"" + album + "\",\"items\":[\"" + item + "\"]}}");
                assertTrue(answer, answer.contains("MED-1016"));
            }
            assertFalse(app.post("label?action=get", "{}").contains(mare));

            ServiceLocator.getRefreshScheduler().onItemSelected(2048); // the app's own refresh
            SignedInApp.awaitWork("SingleRefreshWork", 3);
            ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_album);
            SignedInApp.await(() -> ShownText.of(main).contains("1 item"), "the album's card with its one picture");
        }
    }
}
