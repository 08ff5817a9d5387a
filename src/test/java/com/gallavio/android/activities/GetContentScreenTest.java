package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.gallavio.testsupport.Finger;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Another app asks for a picture (GET_CONTENT, image/*): Android resolves the app's picker, which
 * opens signed in (no login) on the gallery's pictures; a tap on a cloud picture fetches it from
 * the server and returns it to the caller as a readable content URI. Its list, dragged past its
 * last row, scrolls no further.
 */
@RunWith(RobolectricTestRunner.class)
public class GetContentScreenTest {

    @Test
    public void tappedPictureIsReturnedToTheCallingApp() throws Exception {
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
            ResolveInfo picker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(request, 0);
            request.setClassName(picker.activityInfo.packageName, picker.activityInfo.name);
            ScreenRoute.forgetStarted();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(picker.activityInfo.name).asSubclass(Activity.class), request).setup().get();
            assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // no login

            AbstractFullSourceView grid = (AbstractFullSourceView)
                    ((FragmentActivity) screen).getSupportFragmentManager().getFragments().get(0);
            SignedInApp.await(() -> grid.getPresenter().getItemCount() == 1, "the picture");
            RecyclerView list = grid.getView().findViewById(R.id.fullsource_gridview);
            SignedInApp.await(() -> laidOut(list).getChildAt(0) != null
                    && laidOut(list).getChildAt(list.getChildCount() - 1).hasOnClickListeners(), "the thumbnails");
            laidOut(list);
            list.getChildAt(list.getChildCount() - 1).performClick();

            ShadowActivity shadow = Shadows.shadowOf(screen);
            SignedInApp.await(screen::isFinishing, "the result");
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            Intent result = shadow.getResultIntent();
            assertEquals("content", result.getData().getScheme());
            assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                    .openInputStream(result.getData())) {
                Bitmap picture = BitmapFactory.decodeStream(in); // the 64x48 picture
                assertEquals(64, picture.getWidth());
                assertEquals(48, picture.getHeight());
            }
        }
    }

    /** On a phone's screen, drags up over the picker's pictures end at the last row; one more scrolls no further. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void aDragPastTheLastRowScrollsNoFurther() throws Exception {
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("dragger")) {
            int count = 24;
            for (int i = 1; i < count; i++) {
                app.upload("picture", "p" + i + ".jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            }
            CloudPictures.listed(app, "p0.jpg", CloudPictures.image("jpg", 40, 30));
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.ACCESS_MEDIA_LOCATION");
            Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .setClassName(RuntimeEnvironment.getApplication(), AndroidGetContentFromScreen.class.getName());
            AndroidGetContentFromScreen screen = Robolectric.buildActivity(AndroidGetContentFromScreen.class, request).setup().get();
            AbstractFullSourceView grid = (AbstractFullSourceView) screen.getSupportFragmentManager().getFragments().get(0);
            SignedInApp.await(() -> grid.getPresenter().getItemCount() == count, "the pictures");
            RecyclerView list = grid.getView().findViewById(R.id.fullsource_gridview);
            SignedInApp.await(() -> laidOut(list).getAdapter().getItemCount() == count && list.getChildCount() > 0,
                    "the thumbnails");
            int last = count - 1;
            assertNull(list.findViewHolderForAdapterPosition(last)); // not all fit on the screen

            for (int i = 0; i < 10 && list.canScrollVertically(1); i++) {
                Finger.dragUp(screen, list);
            }
            assertNotNull(list.findViewHolderForAdapterPosition(last));
            int end = list.computeVerticalScrollOffset();
            Finger.dragUp(screen, list); // past the end
            assertEquals(end, list.computeVerticalScrollOffset());
            assertNotNull(list.findViewHolderForAdapterPosition(last));
        }
    }

    /** The grid after the screen's own layout pass. */
    private static RecyclerView laidOut(RecyclerView list) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return list;
    }
}
