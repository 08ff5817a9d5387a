package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.Finger;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The picker's list (GET_CONTENT, image/*), dragged past its last row, scrolls no further. In a
 * class of its own: one sign-in a test JVM, so no other test's grid loaders run on into it.
 */
@RunWith(RobolectricTestRunner.class)
public class GetContentDragTest {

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
