/*
 * Puts two pictures in the cloud gallery, grants the storage permissions and starts the picker
 * with an EXTRA_ALLOW_MULTIPLE image request. Once the grid holds both pictures and its last child
 * has a click listener, a long press on the first thumbnail and a tap on the second must leave two
 * items selected. Choosing the done item must finish the screen with RESULT_OK. The URIs' last
 * path segments are gathered into a set and compared with names built from the two listed ids, so
 * the order of the ClipData items does not matter.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The picker's multiple selection (EXTRA_ALLOW_MULTIPLE): a long press starts selecting, taps add
 * items, the done action returns every chosen item in the result's ClipData and none as its data.
 */
@RunWith(RobolectricTestRunner.class)
// Legacy graphics: the grid decodes its pictures' thumbnails by path on the thumbnail loaders' own
// threads, where Robolectric's native graphics can abort the test JVM (JniConstants: class not found,
// -Xcheck:jni shows BitmapFactory.nativeIsSeekable using another thread's JNIEnv).
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class GetContentRulesTest {

    @Test
    public void multipleSelectionReturnsEveryChosenItemAsClipData() throws Exception {
        // Storage queries on "/" see 100000 blocks with 90000 free and available.
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        ShadowEnvironment.setExternalStorageDirectory( // as on a device: the public folders inside
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("multipicker")) {
            // The ids returned here build the expected URI names at the end.
            Long one = CloudPictures.listed(app, "one.jpg", CloudPictures.image("jpg", 40, 30));
            Long two = CloudPictures.listed(app, "two.jpg", CloudPictures.image("jpg", 40, 30));
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.ACCESS_MEDIA_LOCATION");
            Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    .setClassName(RuntimeEnvironment.getApplication(), AndroidGetContentFromScreen.class.getName());
            AndroidGetContentFromScreen screen = Robolectric.buildActivity(AndroidGetContentFromScreen.class, request).setup().get();

            AbstractFullSourceView grid = (AbstractFullSourceView) screen.getSupportFragmentManager().getFragments().get(0);
            SignedInApp.await(() -> grid.getPresenter().getItemCount() == 2, "the pictures");
            RecyclerView list = grid.getView().findViewById(R.id.fullsource_gridview);
            // Each poll runs laidOut, so the looper keeps laying out rows; the click listener on
            // the last child shows the rows are bound before they are tapped.
            SignedInApp.await(() -> laidOut(list).getChildAt(0) != null
                    && laidOut(list).getChildAt(list.getChildCount() - 1).hasOnClickListeners(), "the thumbnails");
            laidOut(list);
            // The long press starts selection, so the following tap adds the second picture
            // instead of returning it at once; the looper is idled after each so the selection
            // state settles.
            list.getChildAt(0).performLongClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            laidOut(list).getChildAt(1).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, screen.countSelected());

            ShadowActivity shadow = Shadows.shadowOf(screen);
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_get_content_from_source_done));
            // The result is read only after the screen is finishing, so the wait comes before any
            // check on it.
            SignedInApp.await(screen::isFinishing, "the result");
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            Intent result = shadow.getResultIntent();
            // A multiple result carries its items in ClipData only, with no single data URI.
            assertNull(result.getData());
            ClipData clip = result.getClipData();
            Set<String> uris = new HashSet<>();
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri().getLastPathSegment());
            }
            // Expected names follow the listed ids, e.g. an id of 5 gives
            // "thumb_preview_5_v12.jpg".
            assertEquals(Set.of("thumb_preview_" + one + "_v12.jpg", "thumb_preview_" + two + "_v12.jpg"), uris);
        }
    }

    /** The grid after the screen's own layout pass. */
    private static RecyclerView laidOut(RecyclerView list) {
        // Idling runs the main looper's pending tasks, among them the grid's layout pass.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return list;
    }
}
