package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.media.plugin.MediaTypePluginRegistry;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * A joined shared album opens (ALBUM_COLLECTION_SCREEN_ID with the extras the join gives) in the
 * album collection screen, whose SharedLabelCollectionView shows the album owner's items with their
 * thumbnails (fetched from the server's thumbnail urls); a tap
 * on one opens the collection's media preview (AndroidCollectionMediaItemPreview), which pages the
 * picture in its full-screen picture preview (FullscreenItemPreviewFragment, drawing the picture
 * from the album's thumbnail) and the video in its video page (VideoItemFragment).
 */
@RunWith(RobolectricTestRunner.class)
public class SharedAlbumPreviewTest {

    @Test
    public void aSharedAlbumShowsItsPictureAndOpensItsPreview() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("guest")) {
            String host = "host" + app.user;
            String picture = ServerInput.uploadAs(app, host, "picture", "beach.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            String video = ServerInput.uploadAs(app, host, "video", "clip.mp4", "video/mp4");
            AndroidAlbumCollectionScreen screen = openSharedAlbum(app, host, picture + "," + video);
            SignedInApp.await(() -> drawnThumbnail((android.view.View) firstItem(screen).getParent()) != null, "the album grid's thumbnail drawn");
            assertEquals(40, drawnThumbnail((android.view.View) firstItem(screen).getParent()).getWidth());

            ScreenRoute.forgetStarted();
            firstItem(screen).performClick();
            Intent preview = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidCollectionMediaItemPreview.class.getName(), preview.getComponent().getClassName());
            AndroidCollectionMediaItemPreview shown = ScreenRoute.<AndroidCollectionMediaItemPreview>start(preview).get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            GallavioSubsamplingScaleImageView image = ShownText.find(shown.getWindow().getDecorView(), GallavioSubsamplingScaleImageView.class);
            SignedInApp.await(() -> image.getSWidth() == 40 && image.getSHeight() == 30, "the picture drawn");
            // The page's menu: Info fills in the picture's details, Save to device saves its file.
            android.view.Menu menu = Shadows.shadowOf(shown).getOptionsMenu();
            assertTrue(menu.findItem(R.id.menuid_fragment_info).isVisible());
            menu.performIdentifierAction(R.id.menuid_fragment_info, 0);
            android.view.ViewGroup details = shown.findViewById(R.id.openitem_layitemdetails);
            SignedInApp.await(() -> details.getChildCount() > 0, "the picture's details");
            assertTrue(menu.findItem(R.id.menuid_savetogallery).isVisible());
            menu.performIdentifierAction(R.id.menuid_savetogallery, 0);
            java.io.File saved = new java.io.File(MediaTypePluginRegistry.findPlugin("picture").getStorageDir(), "beach.jpg");
            SignedInApp.await(saved::exists, "the picture saved on the device");
            ((androidx.viewpager.widget.ViewPager) shown.findViewById(com.gallavio.zefiro.R.id.viewpager)).setCurrentItem(1);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            java.util.Set<Class<?>> pages = new java.util.HashSet<>();
            for (Fragment page : shown.getSupportFragmentManager().getFragments()) {
                pages.add(page.getClass());
            }
            assertEquals(java.util.Set.of(FullscreenItemPreviewFragment.class, VideoItemFragment.class), pages);
        }
    }

    /**
     * The owner's album of the items (ids, comma-separated), shared by its owner through its link,
     * joined by the signed-in user and opened with the extras the join gives; answers the screen
     * once it lists them.
     */
    static AndroidAlbumCollectionScreen openSharedAlbum(SignedInApp app, String owner, String items) throws Exception {
        String album = ServerInput.postAs(app, owner, "label?action=save", "{\"data\":{\"name\":\"Party\",\"items\":[" + items + "]}}")
                .replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
        ServerInput.postAs(app, owner, "media/set?action=save", "{\"data\":{\"set\":{\"labelid\":" + album + "}}}");
        String token = ServerInput.postAs(app, owner, "label?action=get", "{}").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
        app.post("label?action=join&token=" + token, "{}");
        new com.gallavio.client.source.LabelsSyncManager().syncLabels();

        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the collection loads with an AsyncTask
        Bundle args = new Bundle();
        args.putString("EXTRA_LABEL_NAME", "Party");
        args.putString("EXTRA_LABEL_ID", album);
        args.putInt("EXTRA_ALBUM_ITEMS_COUNT", 1);
        args.putLong("EXTRA_ALBUM_COVER_ID", -1);
        args.putString("EXTRA_LABEL_ORIGIN", com.gallavio.client.source.Labels.Origin.SHARED.toString());
        AndroidAlbumCollectionScreen screen = ScreenRoute.<AndroidAlbumCollectionScreen>open(Controller.ScreenID.ALBUM_COLLECTION_SCREEN_ID, args).get();
        SignedInApp.await(() -> itemViews(screen) > 0, "the album's items");
        return screen;
    }

    private static int itemViews(AndroidAlbumCollectionScreen screen) {
        androidx.recyclerview.widget.RecyclerView grid = ShownText.find(screen.getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class);
        return grid == null ? 0 : grid.getChildCount();
    }

    /** A picture drawn in the view or one under it, null while none is. */
    private static android.graphics.Bitmap drawnThumbnail(android.view.View view) {
        if (view instanceof android.widget.ImageView
                && ((android.widget.ImageView) view).getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
            return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) view).getDrawable()).getBitmap();
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.graphics.Bitmap drawn = drawnThumbnail(((android.view.ViewGroup) view).getChildAt(i));
            if (drawn != null) {
                return drawn;
            }
        }
        return null;
    }

    static android.view.View firstItem(AndroidAlbumCollectionScreen screen) {
        androidx.recyclerview.widget.RecyclerView grid = ShownText.find(screen.getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class);
        return grid.getChildAt(0);
    }
}
