/*
 * Signs in, saves a family on the server, uploads two pictures and two files, and shares one of
 * each with the family. It then refreshes, opens the family screen and checks three things: the
 * gallery and files tabs each lay out exactly one item; the visible options menu on each of the
 * three pager pages has no duplicate ids and offers multiselect only on the first two; and tapping
 * the files item starts the item viewer on that file. The static grid helper is also used by
 * FamilyOpenedBeforeTest.
 */
package app.family;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.platform.ServiceLocator;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.android.activities.view.FilesGridFragment;
import com.gallavio.android.activities.view.GalleryGridFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.ui.family.FamilyActivity;
import com.gallavio.zefiro.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The family screen's gallery and files tabs show the items shared with the family (not the rest of the
 * library), laid out by the screen; a tap on the files tab's item opens it in the item viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyTabsTest {

    @Test
    public void theGalleryAndFilesTabsShowTheSharedItems() throws Exception {
        SignedInApp.startWorkManager();
        // Try-with-resources closes the signed-in app when the test ends, even after a failed
        // assertion.
        try (SignedInApp app = SignedInApp.signIn("sharer")) {
            ServerInput.post(app, "family?action=save", "{\"data\":{\"name\":\"Smiths\"}}");
            // The string upload returns is spliced as-is into the share request's items array
            // below, so it must already be a valid JSON array element.
            String picture = app.upload("picture", "beach.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            String file = app.upload("file", "notes.pdf", "application/pdf", new byte[] {1, 2, 3});
            // Not shared with the family: the tabs leave them out.
            app.upload("picture", "lake.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            app.upload("file", "diary.txt", "text/plain", new byte[] {4, 5, 6});
            // Only the first picture and the first file are listed here, which is why each tab
            // later expects one child and not two.
            ServerInput.post(app, "family/media?action=share", "{\"data\":{\"items\":[" + picture + "," + file + "]}}");
            // awaitWork then waits for SingleRefreshWork by name, so the screen opens only after
            // that work has run.
            ServiceLocator.getRefreshScheduler().onItemSelected(1024);
            SignedInApp.awaitWork("SingleRefreshWork");

            FamilyActivity screen = ScreenRoute.<FamilyActivity>open(Controller.ScreenID.FAMILY_SCREEN, null).get();
            // Each index doubles as the pager position given to setCurrentItem, so index 0 is the
            // gallery page and index 1 the files page.
            Class<?>[] tabs = {GalleryGridFragment.class, FilesGridFragment.class};
            for (int tab = 0; tab < tabs.length; tab++) {
                ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(tab);
                // The grid is looked up once, outside the wait; the wait then polls only its
                // height and child count.
                RecyclerView grid = grid(screen, tabs[tab]);
                // A height above zero means the grid has been laid out, so a child count of 1
                // shows the one shared item and neither unshared upload.
                SignedInApp.await(() -> grid.getHeight() > 0 && grid.getChildCount() == 1, "the shared item in tab " + tab);
            }
            // Each tab's menu shows each item once; Select only where a grid takes it.
            for (int tab = 0; tab < 3; tab++) {
                ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(tab);
                // The menu is rebuilt for the page just selected, and idling the main looper lets
                // that rebuild run before the menu is read.
                screen.invalidateOptionsMenu();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Menu menu = Shadows.shadowOf(screen).getOptionsMenu();
                List<Integer> shown = new ArrayList<>();
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).isVisible()) {
                        shown.add(menu.getItem(i).getItemId());
                    }
                }
                // Comparing set size to list size catches repeated ids: for example, [a, b, a]
                // gives a set of 2 against a list of 3 and fails.
                assertEquals("tab " + tab + ": " + shown, new HashSet<>(shown).size(), shown.size());
                // tab < 2 is true only for the gallery and files pages, so the multiselect entry
                // must appear on those two and be absent from the third.
                assertEquals("tab " + tab + ": " + shown, tab < 2, shown.contains(R.id.menuid_enter_multiselect));
            }

            // A tap on the files tab's item opens it in the item viewer.
            ScreenRoute.forgetStarted();
            // Child 0 is the only row in the files grid, the shared notes.pdf.
            grid(screen, FilesGridFragment.class).getChildAt(0).performClick();
            AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(ScreenRoute.awaitNextStarted()).get();
            // The viewer's presenter field is private, so reflection is used to reach the item it
            // opened.
            java.lang.reflect.Field presenter = AndroidOpenItemScreen.class.getDeclaredField("presenter");
            presenter.setAccessible(true);
            StorageRecord item = ((OpenItemScreenController) presenter.get(viewer)).getCurrentItem();
            assertEquals("notes.pdf", item.getString(item.getFieldIndex("name")));
        }
    }

    /**
     * Walks each top-level fragment's child fragments, which are the pager's pages, and returns
     * the grid view of the first page that is an instance of tab. Returns null if no such page
     * exists yet, which FamilyOpenedBeforeTest checks inside its wait.
     */
    static RecyclerView grid(FamilyActivity screen, Class<?> tab) {
        for (Fragment pager : screen.getSupportFragmentManager().getFragments()) {
            for (Fragment page : pager.getChildFragmentManager().getFragments()) {
                if (tab.isInstance(page)) {
                    return page.getView().findViewById(R.id.fullsource_gridview);
                }
            }
        }
        return null;
    }
}
