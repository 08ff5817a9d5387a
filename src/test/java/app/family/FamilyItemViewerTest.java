/*
 * Opens each of two family pictures from the family screen's gallery grid and checks the viewer's
 * menus, its Info text and its per-owner action. Setup happens on the server: the signed-in user,
 * who has only a first name, shares lake.jpg. A second user joins through the family's link and
 * shares beach.jpg. The grid order is not assumed. On each pass the test reads the viewer's
 * current item through its private presenter field and decides by name whether the picture is the
 * user's own. It then checks the expected bar, Info and action, and closes the viewer before the
 * next pass.
 */
package app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.android.activities.view.GalleryGridFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.CastDevices;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.ui.family.FamilyActivity;
import com.gallavio.zefiro.R;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A family picture opened from the family screen's gallery tab: the viewer's bottom bar offers
 * Share, Save, Info and, for the user's own picture, Remove from family, for another member's,
 * Import to my account (nothing of an own item's actions, no Cast though a cast device is about);
 * each of the two is done on the server. Info tells who posted the picture (by address, or by name for
 * a member known by name only) and when.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyItemViewerTest {

    @Test
    public void aFamilyPictureOffersRemoveOrImport() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("family")) {
            // A cast device is added so that the empty options menu checked below shows Cast is
            // left out even when a device is available.
            CastDevices.add("Living room TV", CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
            ServerInput.post(app, "profile/generic?action=save", "{\"data\":{\"firstname\":\"Lia\"}}"); // known by name only
            ServerInput.post(app, "family?action=save", "{\"data\":{\"name\":\"Rossi\"}}");
            String lake = app.upload("picture", "lake.jpg", "image/jpeg", CloudPictures.image("jpg", 30, 40));
            ServerInput.post(app, "family/media?action=share", "{\"data\":{\"items\":[" + lake + "]}}");
            // The member's ID is built from the signed-in user's, so it belongs to this run's
            // user.
            String member = "nonna" + app.user;
            ServerInput.postAs(app, member, "profile/email?action=save", "{\"data\":{\"address\":\"nonna@example.com\"}}");
            // Keeps the run of word characters that follows familyInvite= in the answer to
            // get-link.
            String token = ServerInput.post(app, "family/invite?action=get-link", "{}").replaceAll("(?s).*familyInvite=(\\w+).*", "$1");
            ServerInput.postAs(app, member, "family/invite?action=accept&token=" + token, "{}");
            String beach = ServerInput.uploadAs(app, member, "picture", "beach.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            ServerInput.postAs(app, member, "family/media?action=share", "{\"data\":{\"items\":[" + beach + "]}}");

            FamilyActivity screen = ScreenRoute.<FamilyActivity>open(Controller.ScreenID.FAMILY_SCREEN, null).get();
            // The grid is checked for null first because it may not exist yet, and only then is
            // its child count read.
            SignedInApp.await(() -> FamilyTabsTest.grid(screen, GalleryGridFragment.class) != null
                    && FamilyTabsTest.grid(screen, GalleryGridFragment.class).getChildCount() == 2, "the family's pictures");
            // One pass for each of the two pictures. Which one is the user's own is decided inside
            // the loop, so grid order does not matter.
            for (int i = 0; i < 2; i++) {
                // The grid is looked up again on each pass rather than kept from the earlier wait.
                RecyclerView grid = FamilyTabsTest.grid(screen, GalleryGridFragment.class);
                ScreenRoute.forgetStarted();
                grid.getChildAt(i).performClick();
                AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(ScreenRoute.awaitNextStarted()).get();
                // The viewer's "presenter" field is private and is read through reflection.
                // Renaming that field breaks this test.
                java.lang.reflect.Field presenter = AndroidOpenItemScreen.class.getDeclaredField("presenter");
                presenter.setAccessible(true);
                StorageRecord item = ((OpenItemScreenController) presenter.get(viewer)).getCurrentItem();
                boolean own = "lake.jpg".equals(item.getString(item.getFieldIndex("name")));
                Menu bar = CloudPictures.bottomBar(viewer);
                // The third entry depends on ownership, and Info must come last.
                assertEquals(List.of("Share", "Save to device", own ? "Remove from family" : "Import to my account", "Info"), shown(bar));
                assertEquals(List.of(), shown(org.robolectric.Shadows.shadowOf(viewer).getOptionsMenu()));
                CloudPictures.tapBar(viewer, R.id.menuid_fragment_info);
                String info = ShownText.of(viewer);
                // The date of time 0 must not be shown, which rules out an unset posting date
                // standing in for a real one.
                assertTrue(info, info.contains("Posted by\n" + (own ? "Lia" : "nonna@example.com") + "\n") && info.contains("Posted on\n")
                        && !info.contains(Controller.getInstance().getLocalization().formatShortDate(0)));
                if (own) {
                    CloudPictures.tapBar(viewer, R.id.menuid_singleitem_removeFromFamilyHub);
                    // Removal is done on the server, so the test polls the family's media until
                    // lake.jpg is gone.
                    SignedInApp.await(() -> !get(app, "family/media?action=get").contains("lake.jpg"), "lake.jpg out of the family");
                } else {
                    CloudPictures.tapBar(viewer, R.id.menuid_singleitem_importToMyAccount);
                    SignedInApp.await(() -> get(app, "media?action=get").contains("beach.jpg"), "beach.jpg in the user's library");
                }
                // The viewer is finished before the next pass opens the other picture.
                viewer.finish();
            }
        }
    }

    /**
     * Wraps app.get so the await lambdas can call it without handling the checked IOException.
     */
    private static String get(SignedInApp app, String path) {
        try {
            return app.get(path);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the titles of the visible items only, in menu order. A null menu gives an empty
     * list.
     */
    private static List<String> shown(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(String.valueOf(menu.getItem(i).getTitle()));
            }
        }
        return titles;
    }
}
