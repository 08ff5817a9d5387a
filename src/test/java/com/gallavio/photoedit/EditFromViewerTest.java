package com.gallavio.photoedit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import app.media.plugin.MediaTypePluginRegistry;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.client.controller.SingleItemQueryResultProvider;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.io.FileOutputStream;

import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import mediametadata.ItemLookup;
import mediasync.MediaSyncRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Edit on a device picture in the viewer: PictureSourceHolderFragment (the picture's page, made by
 * the picture media type as the viewer's pager makes it) opens the IMG.LY photo editor
 * (PhotoEditorManager -> PhotoEditorLauncher -> PhotoEditorBuilder) on the picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditFromViewerTest {

    @Test
    public void editOpensThePhotoEditorOnThePicture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FakeMediaStore store = FakeMediaStore.install();
        File jpeg = new File(context.getFilesDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "image/jpeg", 1_600_000_000_000L);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("editor")) {
            new MediaSyncRunner(context).run();
            RefreshablePlugin gallery = app.controller().getConnector().getSourceById(2048);
            StorageRecord item = ItemLookup.findItemByName("beach.jpg", gallery.getActiveTable());
            long id = (Long) item.getKey();
            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().showPreviewer(gallery, new SingleItemQueryResultProvider(id, 2048), 0, null, null);
            AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(ScreenRoute.awaitNextStarted()).get();

            SourceHolderFragment page = (SourceHolderFragment) MediaTypePluginRegistry.findPlugin("picture").getCacheKey(item);
            Bundle args = new Bundle();
            args.putInt("refreshable_plugin_id", 2048);
            args.putLong("item_id", id);
            args.putString("item_media_type", "picture");
            page.setArguments(args);
            viewer.getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
            page.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_fragment_edit));

            Intent editor = ScreenRoute.awaitNextStarted();
            assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
            PhotoEditorActivity screen = ScreenRoute.<PhotoEditorActivity>start(editor).get();
            LoadSettings load = screen.getStateHandler().getSettingsModel(LoadSettings.class);
            assertEquals(Uri.fromFile(jpeg), load.getSource());
        }
    }
}
