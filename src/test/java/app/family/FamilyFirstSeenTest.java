package app.family;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A family made on another device, with items shared to it (one by another member): the family screen's
 * tabs show them, the member's picture with its thumbnail, when the app first learns of the family there
 * (a class of its own: the app keeps its first sign-in in a JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyFirstSeenTest {

    @Test
    public void aFamilyMadeOnAnotherDeviceShowsItsItemsWhenTheScreenFirstOpens() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("newfamily")) {
            // On another device: the family, with a picture and a file shared to it; a member joins it and shares a picture.
            ServerInput.post(app, "family?action=save", "{\"data\":{\"name\":\"Rossi\"}}");
            String lake = app.upload("picture", "lake.jpg", "image/jpeg", CloudPictures.image("jpg", 30, 40));
            String file = app.upload("file", "notes.pdf", "application/pdf", new byte[] {1, 2, 3});
            ServerInput.post(app, "family/media?action=share", "{\"data\":{\"items\":[" + lake + "," + file + "]}}");
            String member = "nonna" + app.user;
            String token = ServerInput.post(app, "family/invite?action=get-link", "{}").replaceAll("(?s).*familyInvite=(\\w+).*", "$1");
            ServerInput.postAs(app, member, "family/invite?action=accept&token=" + token, "{}");
            String beach = ServerInput.uploadAs(app, member, "picture", "beach.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            ServerInput.postAs(app, member, "family/media?action=share", "{\"data\":{\"items\":[" + beach + "]}}");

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
            // The member's picture (40 wide) comes in the gallery tab's grid with its thumbnail.
            ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(0);
            SignedInApp.await(() -> drawnWidths(FamilyTabsTest.grid(screen, GalleryGridFragment.class)).contains(40), "the member's thumbnail");
        }
    }

    /** The widths of the pictures drawn in the view and those under it. */
    private static List<Integer> drawnWidths(View view) {
        List<Integer> widths = new ArrayList<>();
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            widths.add(((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getWidth());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            widths.addAll(drawnWidths(((ViewGroup) view).getChildAt(i)));
        }
        return widths;
    }
}
