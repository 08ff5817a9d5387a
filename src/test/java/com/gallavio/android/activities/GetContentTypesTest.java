package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The picker asked for videos (video/*) lists the gallery's videos only, on one page without tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class GetContentTypesTest {

    @Test
    public void aVideoRequestListsOnlyVideos() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("videopicker")) {
            // The picture is there only as an item the video filter must leave out.
            CloudPictures.listed(app, "beach.jpg", new byte[] {1, 2, 3});
            Long video = CloudPictures.listed(app, "video", "surf.mp4", "video/mp4", new byte[] {4, 5, 6});
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.ACCESS_MEDIA_LOCATION");
            Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*")
                    .setClassName(RuntimeEnvironment.getApplication(), AndroidGetContentFromScreen.class.getName());
            AndroidGetContentFromScreen screen = Robolectric.buildActivity(AndroidGetContentFromScreen.class, request).setup().get();

            // The tabs are checked right after setup, before the grid has loaded.
            assertEquals(View.GONE, screen.findViewById(R.id.tablayout).getVisibility());
            AbstractFullSourceView grid = (AbstractFullSourceView) screen.getSupportFragmentManager().getFragments().get(0);
            // A count of 1 with two items uploaded shows the picture was filtered out.
            SignedInApp.await(() -> grid.getPresenter().getItemCount() == 1, "one item");
            android.database.Cursor shown = grid.getPresenter().getCursor();
            // The cursor starts before the first row, so it is moved there before reading.
            shown.moveToFirst();
            // getColumnIndexOrThrow fails if the cursor has no _id column.
            assertEquals(video.longValue(), shown.getLong(shown.getColumnIndexOrThrow("_id")));
        }
    }
}
