package com.gallavio.testsupport;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Test support (not a test): the gallery tab of the main screen of a signed-in user (with two
 * pictures taken on the device, a.jpg and b.jpg, or the user's own), and selecting in its grid as a
 * user does.
 */
public final class GalleryGrid {

    private GalleryGrid() {
    }

    /**
     * Puts two pictures in the device's media store, signs the user in, who has chosen to back up
     * the device, and opens the main screen's gallery.
     */
    public static GalleryChronologicalView ofTwoPictures(String user) throws Exception {
        return ofTwoPictures(user, false);
    }

    /** As ofTwoPictures, for a user a test's own call put on the premium plan (SignedInApp.onPremiumPlan). */
    public static GalleryChronologicalView ofTwoPicturesOnPremium(String user) throws Exception {
        return ofTwoPictures(user, true);
    }

    private static GalleryChronologicalView ofTwoPictures(String user, boolean premium) throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            File jpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            try (FileOutputStream out = new FileOutputStream(jpeg)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "image/jpeg", 1_600_000_000_000L);
        }
        SignedInApp app = SignedInApp.signIn(user);
        if (premium) {
            app.onPremiumPlan();
        }
        StandardBackup.chosen(); // the user has chosen to back up the device
        return shown(2);
    }

    /** Opens the main screen's gallery of the signed-in user and waits until it shows the count of pictures. */
    public static GalleryChronologicalView shown(int count) throws Exception {
        FragmentActivity main = (FragmentActivity) ScreenRoute.open(Controller.ScreenID.HOME_SCREEN_ID, null).get();
        GalleryChronologicalView view = of(main);
        SignedInApp.await(() -> view.getPresenter().getItemCount() == count, count + " pictures");
        return view;
    }

    /** The gallery the main screen shows, null when it shows none. */
    public static GalleryChronologicalView of(FragmentActivity main) {
        GalleryChronologicalView gallery = null;
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                if (page instanceof GalleryChronologicalView) {
                    gallery = (GalleryChronologicalView) page;
                }
            }
        }
        return gallery;
    }

    /** The ids of the items the grid, laid out on a phone's screen, shows. */
    public static java.util.List<Long> onScreen(GalleryChronologicalView view) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = view.getView().findViewById(R.id.fullsource_gridview);
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ids.add(grid.getChildItemId(grid.getChildAt(i)));
        }
        return ids;
    }

    /** The titles of the items the selection mode's bar shows, in its order. */
    public static java.util.List<String> shownInBar(ActionMode mode) {
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < mode.getMenu().size(); i++) {
            if (mode.getMenu().getItem(i).isVisible()) {
                shown.add(String.valueOf(mode.getMenu().getItem(i).getTitle()));
            }
        }
        return shown;
    }

    /** A long press on the first picture starts the selection mode, a tap on each next one adds it; returns the mode. */
    public static ActionMode select(GalleryChronologicalView view, int count) throws InterruptedException {
        int[] positions = new int[count];
        for (int i = 0; i < count; i++) {
            positions[i] = i;
        }
        return selectAt(view, positions);
    }

    /** The grid laid out on a phone's screen, a tap on the picture at each position; returns the selection mode. */
    public static ActionMode tapAt(GalleryChronologicalView view, int... positions) throws InterruptedException {
        RecyclerView grid = laidOut(view, positions);
        for (int position : positions) {
            grid.getChildAt(position).performClick();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return view.getPresenter().getDataSource();
    }

    /**
     * The grid laid out on a phone's screen, a long press on the picture at the first position
     * starts the selection mode, a tap on the one at each other position adds it; returns the mode.
     */
    public static ActionMode selectAt(GalleryChronologicalView view, int... positions) throws InterruptedException {
        RecyclerView grid = laidOut(view, positions);
        grid.getChildAt(positions[0]).performLongClick();
        for (int i = 1; i < positions.length; i++) {
            grid.getChildAt(positions[i]).performClick();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return view.getPresenter().getDataSource();
    }

    /**
     * The grid laid out on a phone's screen, once the pictures at the positions are bound as the
     * screen's selection holds them: after a selection change the grid binds anew, maybe in new
     * views, and the thumbnail load, on the adapter's own thread, gives a view its item, then posts
     * its selection mark and its tap and long press handlers; until then a tap is ignored, or goes by
     * the mark shown before (unselects a picture Select none has already cleared).
     */
    private static RecyclerView laidOut(GalleryChronologicalView view, int... positions) throws InterruptedException {
        RecyclerView grid = view.getView().findViewById(R.id.fullsource_gridview);
        long end = System.currentTimeMillis() + SignedInApp.PATIENCE_MS;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            grid.measure(1080, 1920);
            grid.layout(0, 0, 1080, 1920);
            if (java.util.Arrays.stream(positions).allMatch(position -> bound(view, grid.getChildAt(position)))) {
                return grid;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the pictures bound");
            }
            Thread.sleep(10);
        }
    }

    /** Whether the cell shows its picture, with its mark and handlers, as the screen's selection holds it. */
    private static boolean bound(GalleryChronologicalView view, android.view.View cell) {
        com.gallavio.client.ui.view.ThumbnailView thumbnail = (com.gallavio.client.ui.view.ThumbnailView) cell;
        return cell != null && thumbnail.getItem() != null && cell.hasOnClickListeners() && cell.isLongClickable()
                && thumbnail.isItemSelected() == view.getPresenter().isViewSelected(thumbnail);
    }
}
