/*
 * Exercises the daily pick end to end for a signed-in app with one uploaded picture and a family.
 * It covers Post to family from the preview and, through the card's Share submenu, sending the
 * picture, sharing a link and starting a blog post. Go to date, from both the preview and the
 * card, must bring back the same main screen with the picture in the gallery, and Discard removes
 * the card. The steps share one main screen and one preview, so their order matters: the
 * highlights tab is reselected after each gallery visit.
 */
package adapter;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.ActionMenuView;

import com.gallavio.android.activities.AlveLinItemPreviewerScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.GalleryGrid;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.ui.blog.detailpost.DetailBlogPostActivity;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.mediametadata.MediaMetadataUtils;

/**
 * The daily pick's card on the highlights tab (AlveLinAdapter) and its preview: Post to family puts
 * the picture in the family's items, Get link shares a link the server holds for it, Post to blog
 * starts a post with it, Share via sends the picture, Go to date opens the gallery, Discard takes
 * the card away.
 */
@RunWith(RobolectricTestRunner.class)
public class AlveLinCardMenuTest {

    @Test
    public void theCardAndThePreviewActOnTheDailyPick() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // The family must exist on the server before Post to family can add the picture to it.
            ServerInput.post(app, "family?action=save", "{\"data\":{\"name\":\"Smiths\"}}");
            String guid = app.upload("picture", "day.png", "image/png", CloudPictures.image("png", 10, 6));
            ActivityController<AndroidMainScreen> screen = ScreenRoute.mainScreen();
            AndroidMainScreen main = screen.get();
            ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_highlights);
            // The card's menu appears only after the highlights load, so the test waits for both
            // the menu view and its Share item.
            SignedInApp.await(() -> main.findViewById(R.id.pic_of_the_day_menu) != null
                    && card(main).findItem(R.id.menuid_pic_of_the_day_share) != null, "the card's menu");

            AlveLinItemPreviewerScreen preview = ScreenRoute.<AlveLinItemPreviewerScreen>openForResult(
                    Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID, null, main).get();
            assertTrue(ScreenMenu.choose(preview, R.id.menuid_post_to_family));
            SignedInApp.await(() -> ServerInput.answers(app, "family/media?action=get", "day.png"), "the picture in the family");

            ScreenRoute.forgetStarted();
            share(main, R.id.menuid_share_via);
            // Share via goes through a chooser, and the wrapped intent must carry the picture as
            // EXTRA_STREAM.
            assertTrue(((Intent) ScreenRoute.awaitNextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).hasExtra(Intent.EXTRA_STREAM));
            share(main, R.id.menuid_get_link);
            Intent chooser = ScreenRoute.awaitNextStarted();
            String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            // The shared text must appear in the server's media-set list, which shows the link was
            // created on the server.
            assertTrue(link, ServerInput.answers(app, "media/set?action=list-media-sets", link));

            share(main, R.id.menuid_post_to_blog);
            ScreenRoute.awaitStartedForResult(main, DetailBlogPostActivity.class);

            // Go to date, from the preview and from the card, brings this main screen to the gallery at the picture.
            ScreenRoute.forgetStarted();
            assertTrue(ScreenMenu.choose(preview, R.id.menuid_pic_of_the_day_go_to_date));
            // Delivering the started intent must reach this same main screen instance, not a new
            // one.
            assertSame(main, ScreenRoute.deliver(screen, ScreenRoute.awaitNextStarted()));
            // The picture's local id is found from the guid the upload returned, so it can be
            // looked for in the gallery grid.
            Long pick = MediaMetadataUtils.findIdByGuid(guid, CloudPictures.gallery(app).getActiveTable());
            SignedInApp.await(() -> GalleryGrid.onScreen(GalleryGrid.of(main)).contains(pick), "the picture on screen");
            ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_highlights);
            // Go to date left the highlights tab, so the tab is reselected and the card awaited
            // again before its menu is used.
            SignedInApp.await(() -> main.findViewById(R.id.pic_of_the_day_menu) != null, "the card");
            assertTrue(card(main).performIdentifierAction(R.id.menuid_pic_of_the_day_go_to_date, 0));
            assertSame(main, ScreenRoute.deliver(screen, ScreenRoute.awaitNextStarted()));
            SignedInApp.await(() -> GalleryGrid.onScreen(GalleryGrid.of(main)).contains(pick), "the picture on screen");
            ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_highlights);
            SignedInApp.await(() -> main.findViewById(R.id.pic_of_the_day_menu) != null, "the card");
            assertTrue(card(main).performIdentifierAction(R.id.menuid_pic_of_the_day_discard, 0));
            // Discard counts as done only when the card's menu view has left the layout.
            SignedInApp.await(() -> main.findViewById(R.id.pic_of_the_day_menu) == null, "the card discarded");
        }
    }

    /**
     * Reads the menu from the card's ActionMenuView as it currently is; it throws if the card is
     * not on screen.
     */
    private static Menu card(AndroidMainScreen main) {
        return ((ActionMenuView) main.findViewById(R.id.pic_of_the_day_menu)).getMenu();
    }

    /** Share, then the item of its submenu, as the card shows them. */
    private static void share(AndroidMainScreen main, int item) {
        Menu card = card(main);
        assertTrue(card.performIdentifierAction(R.id.menuid_pic_of_the_day_share, 0));
        assertTrue(card.findItem(R.id.menuid_pic_of_the_day_share).getSubMenu().performIdentifierAction(item, 0));
        // Both actions must report that they were handled; idling then lets the chosen item's
        // posted work, such as starting a chooser, run before the caller awaits it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
