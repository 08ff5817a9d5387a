/*
 * Checks that filtering the home screen's gallery by media type leaves only items of that type.
 * The test fills a fake media store with one JPEG and one MP4 before signing in, then chooses
 * device backup and opens the home screen. It finds the gallery's presenter by walking each tab's
 * child fragments. After waiting for both items to load, it filters to video and waits for the
 * count to drop to one. awaitCount drives the main looper while the loading and reloading run.
 */
package viewfilter;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.StandardBackup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * View filters: on the main screen's gallery, the media type filter the app builds
 * (AndroidViewFilterFactory -> MediaTypeFilter) leaves only the items of that type.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryViewFilterTest {

    @Test
    public void theMediaTypeFilterLeavesOnlyThatTypesItems() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        File jpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            // The picture is a real encoded 40x30 bitmap. The clip is six arbitrary bytes, so its
            // type rests on the video URI and the mime type given to store.add.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[] {1, 2, 3, 4, 5, 6});
        }
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "image/jpeg", 1_600_000_000_000L);
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "video/mp4", 1_600_000_100_000L);
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            StandardBackup.chosen(); // the user has chosen to back up the device
            FragmentActivity main = (FragmentActivity) ScreenRoute.open(Controller.ScreenID.HOME_SCREEN_ID, null).get();
            // This stays null if no page is a GalleryChronologicalView, and awaitCount would then
            // fail on the null. If several pages match, the last one found wins.
            FullSourceViewController gallery = null;
            for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (page instanceof GalleryChronologicalView) {
                        gallery = ((GalleryChronologicalView) page).getPresenter();
                    }
                }
            }
            awaitCount(gallery, 2);
            assertEquals(2, gallery.getItemCount());

            gallery.filterByMediaType("video");
            awaitCount(gallery, 1);
            assertEquals(1, gallery.getItemCount());
            assertEquals("video", gallery.getMediaTypeFilter());
        }
    }

    /** The scan and the reloads run off the main thread. */
    private static void awaitCount(FullSourceViewController view, int count) throws InterruptedException {
        // Each pass drains the main looper's queued work and sleeps 20 ms. On timeout the method
        // returns without failing, so the caller's assertEquals reports the wrong count.
        long end = System.currentTimeMillis() + SignedInApp.PATIENCE_MS;
        while (view.getItemCount() != count && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
