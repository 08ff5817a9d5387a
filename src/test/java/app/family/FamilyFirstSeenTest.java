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

/**
 * A family made on another device, with items shared to it: the family screen's tabs show them when
 * the app first learns of the family there (a class of its own: the app keeps its first sign-in in a JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyFirstSeenTest {

    @Test
    public void aFamilyMadeOnAnotherDeviceShowsItsItemsWhenTheScreenFirstOpens() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("newfamily")) {
            // On another device: the family, with two pictures and a file shared to it.
            ServerInput.post(app, "family?action=save", "{\"data\":{\"name\":\"Rossi\"}}");
            String beach = app.upload("picture", "beach.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            String lake = app.upload("picture", "lake.jpg", "image/jpeg", CloudPictures.image("jpg", 30, 40));
            String file = app.upload("file", "notes.pdf", "application/pdf", new byte[] {1, 2, 3});
            ServerInput.post(app, "family/media?action=share", "{\"data\":{\"items\":[" + beach + "," + lake + "," + file + "]}}");

            // Share > Family: the app learns of the family and fetches its items.
            FamilyActivity screen = ScreenRoute.<FamilyActivity>open(Controller.ScreenID.FAMILY_SCREEN, null).get();
            Class<?>[] tabs = {GalleryGridFragment.class, FilesGridFragment.class};
            int[] shared = {2, 1};
            for (int tab = 0; tab < tabs.length; tab++) {
                ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(tab);
                Class<?> page = tabs[tab];
                int count = shared[tab];
                SignedInApp.await(() -> FamilyTabsTest.grid(screen, page) != null
                        && FamilyTabsTest.grid(screen, page).getChildCount() == count, "the family's items in tab " + tab);
            }
        }
    }
}
