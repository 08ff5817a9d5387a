package com.gallavio.android.work.label;

import static org.junit.Assert.assertTrue;

import app.platform.ServiceLocator;

import com.gallavio.android.activities.AndroidLabelPickerScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.LabelPickerRoute;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The user adds his picture to an album he joined: refused with the app's warning once its owner
 * turned collaboration off, added while it is on.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinedAlbumAddTest {

    @Test
    public void aMembersAddNeedsACollaborativeAlbum() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("albummember")) {
            SignedInApp.awaitStartRefresh();
            String host = "livia" + app.user;
            String piazza = ServerInput.uploadAs(app, host, "picture", "piazza.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            String album = ServerInput.postAs(app, host, "label?action=save", "{\"data\":{\"name\":\"Festa\",\"items\":["
                    + piazza + "]}}").replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            String open = "{\"data\":{\"labelid\":\"" + album + "\",\"collaborative\":\"true\"}}"; // setLabelCollaborative's call
            ServerInput.postAs(app, host, "label?action=save", open);
            String token = ServerInput.postAs(app, host, "label?action=get", "{}").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
            app.post("label?action=join&token=" + token, "{}");
            String mine = app.upload("picture", "mio.jpg", "image/jpeg", CloudPictures.image("jpg", 30, 40));
            ServiceLocator.getRefreshScheduler().onItemSelected(2048); // the app's own refresh
            SignedInApp.awaitWork("SingleRefreshWork");
            AndroidMainScreen main = ScreenRoute.openMainScreen();

            // The user picks the album; before his app adds the picture, the owner turns collaboration off.
            AndroidLabelPickerScreen picker = LabelPickerRoute.pick(main, mine, "Festa");
            ServerInput.postAs(app, host, "label?action=save", open.replace("true", "false"));
            LabelPickerRoute.answer(main, picker);
            String warning = "The item could not be added: this album is not open to additions.";
            SignedInApp.await(() -> warning.equals(ShadowToast.getTextOfLatestToast()), "the app's warning");

            // The owner turns it on again; after the app's refresh the user's add goes through.
            ServerInput.postAs(app, host, "label?action=save", open);
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork", 2);
            LabelPickerRoute.answer(main, LabelPickerRoute.pick(main, mine, "Festa"));
            SignedInApp.awaitWork(LabelAddItemsWorker.class.getName(), 2);
            assertTrue(ServerInput.postAs(app, host, "label?action=get", "{}").contains(mine));
        }
    }
}
