package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.fragments.AlbumsGridFragment;
import com.gallavio.android.fragments.HighlightsFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.folders.ui.FoldersFragment;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.StandardBackup;
import com.gallavio.ui.share.ShareFragment;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The main screen: opened as the app opens home, it shows the device's pictures, switches tabs (the
 * highlights tab showing the highlight the server made, the folders tab) and opens a screen from its
 * menu. Its side menu has no TV panel item: this build has no TV panel (tv_panel_enabled).
 */
@RunWith(RobolectricTestRunner.class)
// Legacy graphics: the tabs decode their thumbnails on the loaders' own threads, where Robolectric's
// native graphics can abort the test JVM (JniConstants: class not found), as in GetContentRulesTest.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@LazyApplication(LazyLoad.ON) // the app reads the server's version (FOLDERS) at start
public class MainScreenTest {

    @Test
    public void showsTheDevicePicturesSwitchesTabsAndOpensTheUploadFromItsMenu() throws Exception {
        SignedInApp.startWorkManager(); // stores the server's URL before the app starts
        Application app = RuntimeEnvironment.getApplication();
        FakeMediaStore store = FakeMediaStore.install();
        File jpeg = new File(app.getFilesDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "image/jpeg", 1_600_000_000_000L);
        try (SignedInApp signedIn = SignedInApp.signIn("mainscreen")) {
            Albums.synced(signedIn, "Summer flashback", signedIn.upload("picture", "trip.jpg", "image/jpeg", new byte[] {1, 2, 3}), "flashback");
            Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
                    "android.permission.WRITE_CONTACTS", "android.permission.ACCESS_MEDIA_LOCATION");
            StandardBackup.chosen(); // the user has chosen to back up the device
            AndroidMainScreen screen = ScreenRoute.<AndroidMainScreen>open(Controller.ScreenID.HOME_SCREEN_ID, null).get();
            Menu side = ((NavigationView) screen.findViewById(R.id.slidingmenu_navigation_view)).getMenu();
            assertFalse(side.findItem(R.id.menuid_mainscreen_open_tv_panel).isVisible());
            assertTrue(side.findItem(R.id.menuid_mainscreen_music).isVisible());

            // The gallery tab: the pager of the gallery source (2048), whose table the start-up
            // device scan (run on the screen's start) fills with the device's picture.
            AndroidSourcePagerView gallery = (AndroidSourcePagerView) shown(screen);
            assertEquals(2048, gallery.getSourcePlugin().getId());
            SignedInApp.await(() -> {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                try {
                    return SignedInApp.rows(gallery.getSourcePlugin().getActiveTable(), "name").contains("beach.jpg");
                } catch (Exception e) {
                    return false;
                }
            }, "the device picture in the gallery");
            assertTrue(screen.findViewById(R.id.fullsource_gridview) instanceof RecyclerView);

            BottomNavigationView tabs = screen.findViewById(R.id.bottom_navigation);
            tabs.setSelectedItemId(R.id.navigation_bar_album);
            assertTrue(shown(screen) instanceof AlbumsGridFragment);
            tabs.setSelectedItemId(R.id.navigation_bar_highlights);
            assertTrue(shown(screen) instanceof HighlightsFragment);
            SignedInApp.await(() -> ShownText.of(screen).contains("Summer flashback"), "the highlight's card");
            tabs.setSelectedItemId(R.id.navigation_bar_share);
            assertTrue(shown(screen) instanceof ShareFragment);
            // The server's version has folders (ServerCaps.Feature.FOLDERS): the Folders tab is there.
            tabs.setSelectedItemId(R.id.navigation_bar_folders);
            assertTrue(shown(screen) instanceof FoldersFragment);
            tabs.setSelectedItemId(R.id.navigation_bar_gallery);
            assertEquals("AndroidSourcePagerView_GALLERY_WIDGET", shown(screen).getTag());

            // Its toolbar menu: the upload item opens the selective upload of the gallery.
            Shadows.shadowOf(app).clearNextStartedActivities();
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_fullsource_upload));
            assertEquals(AndroidSelectiveUploadScreen.class.getName(), ScreenRoute.awaitNextStarted().getComponent().getClassName());
        }
    }

    /** The one fragment the main screen's container shows. */
    private static Fragment shown(AndroidMainScreen screen) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Fragment visible = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getId() == R.id.common_fragmentcontainer) {
                assertTrue("more than one tab shown: " + visible + ", " + f, visible == null);
                visible = f;
            }
        }
        return visible;
    }
}
