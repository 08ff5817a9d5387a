package app.family;

import androidx.viewpager.widget.ViewPager;

import com.gallavio.android.activities.view.FilesGridFragment;
import com.gallavio.android.activities.view.GalleryGridFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.ui.family.FamilyActivity;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The family screen, opened and left before a family was made on another device, shows the family's
 * items when opened again (a class of its own: the app keeps its first sign-in in a JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyOpenedBeforeTest {

    @Test
    public void aFamilyScreenOpenedBeforeTheFamilyShowsItsItems() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("early")) {
            // Share > Family with no family yet ("Create your family"), then Home.
            ActivityController<FamilyActivity> first = ScreenRoute.open(Controller.ScreenID.FAMILY_SCREEN, null);
            SignedInApp.await(() -> first.get().findViewById(R.id.familyviewplaceholder_create_family_container).isShown(),
                    "Create your family");
            first.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            first.pause().stop().destroy();

            // On another device: the family, with a picture and a file shared to it.
            ServerInput.post(app, "family?action=save", "{\"data\":{\"name\":\"Neri\"}}");
            String lake = app.upload("picture", "lake.jpg", "image/jpeg", CloudPictures.image("jpg", 30, 40));
            String file = app.upload("file", "notes.pdf", "application/pdf", new byte[] {1, 2, 3});
            ServerInput.post(app, "family/media?action=share", "{\"data\":{\"items\":[" + lake + "," + file + "]}}");

            FamilyActivity screen = ScreenRoute.<FamilyActivity>open(Controller.ScreenID.FAMILY_SCREEN, null).get();
            Class<?>[] tabs = {GalleryGridFragment.class, FilesGridFragment.class};
            for (int tab = 0; tab < tabs.length; tab++) {
                ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(tab);
                Class<?> page = tabs[tab];
                SignedInApp.await(() -> FamilyTabsTest.grid(screen, page) != null
                        && FamilyTabsTest.grid(screen, page).getChildCount() == 1, "the family's item in tab " + tab);
            }
        }
    }
}
