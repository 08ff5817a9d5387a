package com.altarel.IMP.ui.viewcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import app.media4.TransferManager;
import app.res.ResourceIds;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.ACMCloudException;
import com.altarel.IMP.realtimes.CacheManager;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.util.URL;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import settings.AppSettings;
import settings.Preferences;

/**
 * Exporting a story of three library photos: the export controller shows its progress dialog,
 * has the story's group resolve its composition (the asset cache prepares the photos, the
 * composition builder lays out the timeline), picks the story's file in the device's Stories
 * folder and starts the encoder with a wake lock held. The encoder decodes the media and codes the
 * video with MediaExtractor/MediaCodec and draws with OpenGL, which Robolectric can't run: it
 * fails to prepare and shows its retry dialog; the test checks what the project computes up to
 * there, and that cancelling ends the export with the encoder's error. A photo of the user's cloud
 * library is fetched from the server by the download manager, with the app's session, before the
 * story goes to the encoder; one the server no longer holds ends the export with its own error.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryExportTest {

    @Test
    public void threePhotosAreResolvedAndHandedToTheEncoderWithProgressShown() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        FragmentActivity editor = startStories();
        try {
            List<MediaItem> photos = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                photos.add(photo(app, "beach" + i + ".jpg", 1700000000000L + i * 60000L));
            }
            RealTimesGroup group = new RealTimesGroup(photos, null, true);
            group.setTitle("Beach day");
            List<Object> outcome = new ArrayList<>();

            new StoryExportController(editor).exportRealTimes(group, false,
                    (controller, saved, unprocessed, error, suspended) -> outcome.add(error));
            shadowOf(Looper.getMainLooper()).idle();

            ProgressViewController progress = (ProgressViewController) editor.getSupportFragmentManager()
                    .findFragmentByTag("ProgressViewController");
            assertEquals("Beach day", ((TextView) progress.getView().findViewById(R.id.stories_progress_title)).getText());
            // resolving (weight 750 of 750 + 7000 ms: three 3 s photos blended over 1 s) is done
            assertEquals(9, ((ProgressBar) progress.getView().findViewById(R.id.stories_progress_bar)).getProgress());
            File stories = new File(((app.media4.LocalDevice) DeviceManager.getInstance().getDevicesMatching(1).get(0))
                    .getRoot(), "Stories");
            assertTrue(new File(stories, ".nomedia").exists());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertTrue(progress.getView().getKeepScreenOn());
            // the encoder got the composition and failed to prepare it (no media decoding here): its
            // retry dialog is up and the export is still waiting for the answer
            ChoiceDialogController encoderError = (ChoiceDialogController) editor.getSupportFragmentManager()
                    .findFragmentByTag("ChoiceDialogController");
            assertEquals(app.getString(R.string.stories_encoding_error_title),
                    ((TextView) encoderError.getView().findViewById(ResourceIds.title)).getText().toString());
            assertEquals(0, outcome.size());

            // cancelling ends the export: the wake lock is let go and, after the story's own retry
            // offer is cancelled too, the listener hears the encoder's error
            encoderError.getView().findViewById(ResourceIds.positiveButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            ChoiceDialogController exportFailed = (ChoiceDialogController) editor.getSupportFragmentManager()
                    .findFragmentByTag("ChoiceDialogController");
            exportFailed.getView().findViewById(ResourceIds.positiveButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("RealTimesCompositionEncoder failed: what=-3001 extra=-1",
                    ((Throwable) outcome.get(0)).getMessage());
        } finally {
            stopStories();
        }
    }

    @Test
    public void aCloudPhotoIsFetchedForTheEncoderAndAMissingOneEndsTheExportWithItsError() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("stories")) {
            byte[] jpeg = CloudPictures.image("jpg", 64, 48);
            String id = app.upload("picture", "beach2.jpg", "image/jpeg", jpeg);
            FragmentActivity editor = startStories();
            try {
                List<Object> outcome = new ArrayList<>();
                ChoiceDialogController encoderError = export(editor, cloudPhoto(app, id, jpeg.length), outcome,
                        R.string.stories_encoding_error_title);
                File[] fetched = AppSettings.getInstance().getAssetCacheDir(editor, false)
                        .listFiles((dir, name) -> name.startsWith("photo_" + jpeg.length + "_"));
                assertEquals(1, fetched.length);
                assertArrayEquals(jpeg, Files.readAllBytes(fetched[0].toPath()));
                encoderError.getView().findViewById(ResourceIds.positiveButton).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                cancel(exportFailed(editor));
                assertEquals("RealTimesCompositionEncoder failed: what=-3001 extra=-1",
                        ((Throwable) outcome.get(0)).getMessage());

                cancel(export(editor, cloudPhoto(app, "999999", 1234), outcome, R.string.stories_export_failed_title));
                assertTrue(outcome.get(1) instanceof ACMCloudException);
            } finally {
                stopStories();
            }
        }
    }

    /** As the story editors start: the app first, then library, devices, asset cache and transfers. */
    private static FragmentActivity startStories() {
        Application app = ApplicationProvider.getApplicationContext();
        AppState.getInstance().setApplication(app);
        Preferences.putBoolean("rta.cleaned.legacy.tracks", true);
        Preferences.putLong("rta.rec.expiry-date", System.currentTimeMillis() + 3600000L);
        MediaLibrary.init(app);
        DeviceManager.init(app);
        CacheManager.init(app);
        TransferManager.retain(app);
        TransferManager.getInstance().initialize();
        DeviceManager.getInstance().setRefreshing(true);
        FragmentActivity editor = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AppState.getInstance().setActivity(editor);
        return editor;
    }

    private static void stopStories() {
        TransferManager.release();
        CacheManager.release();
        DeviceManager.release();
        MediaLibrary.release();
    }

    /**
     * Exports "Beach day" (two library photos and the given one) and waits (the cloud photo is
     * fetched on the download manager's threads) for the dialog of the given title.
     */
    private static ChoiceDialogController export(FragmentActivity editor, MediaItem third, List<Object> outcome,
                                                 int title) throws Exception {
        List<MediaItem> photos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            photos.add(photo(editor.getApplication(), "beach" + i + ".jpg", 1700000000000L + i * 60000L));
        }
        photos.add(third);
        RealTimesGroup group = new RealTimesGroup(photos, null, true);
        group.setTitle("Beach day");
        new StoryExportController(editor).exportRealTimes(group, false,
                (controller, saved, unprocessed, error, suspended) -> outcome.add(error));
        SignedInApp.await(() -> {
            ChoiceDialogController dialog = (ChoiceDialogController) editor.getSupportFragmentManager()
                    .findFragmentByTag("ChoiceDialogController");
            return dialog != null && dialog.getView() != null && editor.getString(title).equals(
                    ((TextView) dialog.getView().findViewById(ResourceIds.title)).getText().toString());
        }, editor.getString(title));
        return (ChoiceDialogController) editor.getSupportFragmentManager().findFragmentByTag("ChoiceDialogController");
    }

    /** The story's own "export failed" retry offer. */
    private static ChoiceDialogController exportFailed(FragmentActivity editor) {
        ChoiceDialogController dialog = (ChoiceDialogController) editor.getSupportFragmentManager()
                .findFragmentByTag("ChoiceDialogController");
        assertEquals(editor.getString(R.string.stories_export_failed_title),
                ((TextView) dialog.getView().findViewById(ResourceIds.title)).getText().toString());
        return dialog;
    }

    private static void cancel(ChoiceDialogController dialog) {
        dialog.getView().findViewById(ResourceIds.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MediaItem photo(Application app, String name, long taken) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaItem item = new MediaItem();
        item.setMediaType(0x10000);
        item.setAssetUrl(URL.fromFile(file));
        item.setReleaseDate(new Date(taken));
        item.setFileSize(file.length());
        return item;
    }

    /** A photo of the user's cloud library (the cloud device's), at its download address on the server. */
    private static MediaItem cloudPhoto(SignedInApp app, String id, long size) {
        MediaItem item = new MediaItem();
        item.setMediaType(0x10000);
        item.setDeviceID("vzw");
        item.setPersistentID("cloud-" + id);
        item.setAssetUrl(new URL(app.server.getBaseUrl() + "/sapi/download/picture?action=get&id=" + id));
        item.setReleaseDate(new Date(1700000120000L));
        item.setFileSize(size);
        return item;
    }
}
