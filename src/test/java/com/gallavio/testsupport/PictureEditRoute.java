package com.gallavio.testsupport;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.android.activities.view.SourceHolderViewPager;
import com.gallavio.client.controller.SingleItemQueryResultProvider;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.zefiro.R;

import java.io.File;
import java.io.FileOutputStream;

import mediametadata.ItemLookup;
import mediasync.MediaSyncRunner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Test support (not a test): a device picture in the gallery, opened in the viewer, and Edit pressed
 * on its page: the PictureSourceHolderFragment that the viewer's pager shows.
 */
public final class PictureEditRoute {
    public final File picture;
    public final RefreshablePlugin gallery;
    public final StorageRecord item;
    public final AndroidOpenItemScreen viewer;
    public final SourceHolderFragment page;

    private PictureEditRoute(File picture, RefreshablePlugin gallery, StorageRecord item,
            AndroidOpenItemScreen viewer, SourceHolderFragment page) {
        this.picture = picture;
        this.gallery = gallery;
        this.item = item;
        this.viewer = viewer;
        this.page = page;
    }

    /** Call before SignedInApp.signIn: the device's media store holds a 40x30 picture. */
    public static File devicePicture(String name, String mime) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FakeMediaStore.install().add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, mime, 1_600_000_000_000L);
        return file;
    }

    /**
     * Scans the device into the gallery (the user has chosen to back it up), opens the picture in
     * the viewer and takes the page it shows.
     */
    public static PictureEditRoute openPage(SignedInApp app, File picture) throws Exception {
        StandardBackup.chosen();
        new MediaSyncRunner(RuntimeEnvironment.getApplication()).run();
        RefreshablePlugin gallery = app.controller().getConnector().getSourceById(2048);
        StorageRecord item = ItemLookup.findItemByName(picture.getName(), gallery.getActiveTable());
        long id = (Long) item.getKey();
        ScreenRoute.forgetStarted();
        app.controller().getSyncManager().showPreviewer(gallery, new SingleItemQueryResultProvider(id, 2048), 0, null, null);
        AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(ScreenRoute.awaitNextStarted()).get();
        SourceHolderFragment page = ((SourceHolderViewPager) viewer.findViewById(R.id.openitem_pager)).getCurrentSourceHolderFragment();
        return new PictureEditRoute(picture, gallery, item, viewer, page);
    }

    /** Presses Edit on the page; returns the intent of the screen that was started. */
    public Intent pressEdit() throws Exception {
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_fragment_edit));
        return ScreenRoute.awaitNextStarted();
    }
}
