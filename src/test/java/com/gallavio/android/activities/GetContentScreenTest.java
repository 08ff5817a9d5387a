/*
 * Lists one 64x48 cloud picture and resolves an openable ACTION_GET_CONTENT image request through
 * the package manager, so the test also covers which activity the app declares for such a request.
 * It builds that activity and checks that no other screen, such as a login, started during setup.
 * It then waits for the grid's thumbnail and taps it. Once the screen is finishing, the result
 * must be RESULT_OK with a content URI, the read-permission flag must be set, and decoding the URI
 * must give a 64x48 bitmap.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Another app asks for a picture (GET_CONTENT, image/*): Android resolves the app's picker, which
 * opens signed in (no login) on the gallery's pictures; a tap on a cloud picture fetches it from
 * the server and returns it to the caller as a readable content URI.
 */
@RunWith(RobolectricTestRunner.class)
public class GetContentScreenTest {

    @Test
    public void tappedPictureIsReturnedToTheCallingApp() throws Exception {
        // Storage queries on "/" see 100000 blocks with 90000 free and available.
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        // As on a device, the public folders (Pictures...) are inside the external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("picker")) {
            CloudPictures.listed(app, "beach.jpg", CloudPictures.image("jpg", 64, 48));
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.ACCESS_MEDIA_LOCATION");

            Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            // resolveActivity returns null when no activity matches, and the next line would then
            // throw.
            ResolveInfo picker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request, 0);
            // The explicit component makes the built activity receive exactly the resolved
            // request.
            request.setClassName(picker.activityInfo.packageName, picker.activityInfo.name);
            // Cleared before the build so the no-login check below sees only starts made during
            // setup.
            ScreenRoute.forgetStarted();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(picker.activityInfo.name).asSubclass(Activity.class), request).setup().get();
            assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // no login

            AbstractFullSourceView grid = (AbstractFullSourceView)
                    ((FragmentActivity) screen).getSupportFragmentManager().getFragments().get(0);
            SignedInApp.await(() -> grid.getPresenter().getItemCount() == 1, "the picture");
            RecyclerView list = grid.getView().findViewById(R.id.fullsource_gridview);
            // The last child's click listener shows the rows are bound; laidOut runs a layout pass
            // on every poll.
            SignedInApp.await(() -> laidOut(list).getChildAt(0) != null
                    && laidOut(list).getChildAt(list.getChildCount() - 1).hasOnClickListeners(), "the thumbnails");
            laidOut(list);
            list.getChildAt(list.getChildCount() - 1).performClick();

            ShadowActivity shadow = Shadows.shadowOf(screen);
            SignedInApp.await(screen::isFinishing, "the result");
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            Intent result = shadow.getResultIntent();
            assertEquals("content", result.getData().getScheme());
            // The flag is tested as a bit, since other flags may be set beside it.
            assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                    .openInputStream(result.getData())) {
                // decodeStream returns null if the bytes are not an image, which would fail on the
                // size checks.
                Bitmap picture = BitmapFactory.decodeStream(in); // the 64x48 picture
                assertEquals(64, picture.getWidth());
                assertEquals(48, picture.getHeight());
            }
        }
    }

    /** The grid after the screen's own layout pass. */
    private static RecyclerView laidOut(RecyclerView list) {
        // Idling runs the main looper's pending tasks, among them the grid's layout pass.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return list;
    }
}
