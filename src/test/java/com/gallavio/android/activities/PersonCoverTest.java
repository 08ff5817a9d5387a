/*
 * Signs in with the work manager running, uploads one picture and syncs it as a face-labelled
 * person. It opens that person's label screen through the sync manager and finds the screen's grid
 * fragment. Once the grid holds the single picture and its thumbnail has a click listener, a click
 * opens the item viewer, whose options menu must show Set as cover. Choosing it runs the label
 * cover worker. Afterwards both the server's label reply and the local cover repository must name
 * the picture as the person's cover.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.work.label.LabelSetCoverWorker;
import com.gallavio.client.source.Label;
import com.gallavio.dal.CoverRepositoryImpl;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * A person's picture (a face label the server made) opened from the person's screen offers Set as
 * cover in the viewer's menu (menu_singleitem_face); it makes the picture the person's cover, on the
 * server and in the app (LabelSetCoverWorker).
 */
@RunWith(RobolectricTestRunner.class)
public class PersonCoverTest {

    @Test
    public void setAsCoverMakesThePictureThePersonsCover() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("personcover")) {
            String picture = app.upload("picture", "anna.jpg", "image/jpeg", new byte[] {1, 2, 3});
            Label person = Albums.synced(app, "Anna", picture, "face");

            // forgetStarted is called before each action whose started screen is then awaited with
            // awaitNextStarted.
            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().openLabel(person, false);
            AndroidFaceLabelView screen = ScreenRoute.<AndroidFaceLabelView>start(ScreenRoute.awaitNextStarted()).get();
            AbstractFullSourceView grid = null;
            // If several fragments match, the last one wins; grid stays null if none does.
            for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
                if (page instanceof AbstractFullSourceView) {
                    grid = (AbstractFullSourceView) page;
                }
            }
            // The value is copied to an effectively final local so the lambdas below can capture
            // it.
            AbstractFullSourceView personGrid = grid;
            SignedInApp.await(() -> personGrid.getPresenter().getItemCount() == 1, "the person's picture");
            RecyclerView list = personGrid.getView().findViewById(R.id.fullsource_gridview);
            // The last child is the one clicked below, so the wait holds until that child has a
            // click listener.
            SignedInApp.await(() -> laidOut(list).getChildAt(0) != null
                    && laidOut(list).getChildAt(list.getChildCount() - 1).hasOnClickListeners(), "the thumbnail");
            ScreenRoute.forgetStarted();
            laidOut(list).getChildAt(list.getChildCount() - 1).performClick();
            AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(ScreenRoute.awaitNextStarted()).get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            Menu menu = Shadows.shadowOf(viewer).getOptionsMenu();
            assertTrue(menu.findItem(R.id.menuid_setAsCover).isVisible());
            menu.performIdentifierAction(R.id.menuid_setAsCover, 0);
            SignedInApp.awaitWork(LabelSetCoverWorker.class.getName());
            // The server reply is matched as a raw JSON substring, so it depends on the exact form
            // "cover":{"id":N}.
            assertTrue(app.post("label?action=get", "{}").contains("\"cover\":{\"id\":" + picture + "}"));
            // picture holds the uploaded item's id as a decimal string; it is parsed to compare
            // with the repository's long id.
            assertEquals(Long.parseLong(picture), CoverRepositoryImpl.getInstance().getCover(person.getId()).getCoverItemId());
        }
    }

    /** The grid after the screen's own layout pass. */
    private static RecyclerView laidOut(RecyclerView list) {
        // Draining the main looper before each read lets layout and binding posted to it run
        // first.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return list;
    }
}
