package com.altarel.IMP.ui.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import app.labels.LabelStoreImpl;
import app.labels.RemoteItemsProvider;
import app.media2.LocalMediaItemSource;
import app.media2.StoryFactory;
import app.media4.TransferManager;
import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.res.ResourceIds;
import app.sync.refresh.RefreshablePlugin;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.ACMCloudException;
import com.altarel.IMP.realtimes.CacheManager;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.URL;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.GalleryGrid;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import settings.AppSettings;
import settings.Preferences;

/**
 * Exporting a story of three library photos: the export controller shows its progress dialog,
 * has the story's group resolve its composition (the asset cache prepares the photos, the
 * composition builder lays out the timeline), picks the story's file in the device's Stories
 * folder and starts the encoder with a wake lock held. The encoder decodes the media and codes the
 * video with MediaExtractor/MediaCodec and draws with OpenGL, which Robolectric can't run: it
 * fails to prepare and shows its retry dialog; the test checks what the project computes up to
 * there, and that cancelling ends the export with the encoder's error. Photos of the user's cloud
 * library, picked in the gallery and made a story as the app does up to the licence check, are
 * fetched from the server by the download manager, with the app's session, before the story goes
 * to the encoder; one the server no longer holds ends the export with its own error.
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

    /**
     * Cloud pictures picked in the gallery and made a story with the selection's Story action: the
     * app makes the story it hands the RealTimes story editor, whose licence check refuses here;
     * behind it, the editor makes its group of the story it is handed and exports it. Each picture
     * (at its address on the server, the cloud device's) is fetched with the app's session before
     * the story goes to the encoder, whose result ends the export; so does a second story of other
     * cloud pictures, and their finished transfers leave the transfer manager. A picture deleted on
     * the server meanwhile (from another device) ends the export with its own error.
     */
    @Test
    public void cloudPicturesPickedInTheGalleryReachTheEncoderAndAMissingOneEndsWithItsError() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("stories")) {
            // pictures of a camera's size: the grid's thumbnails are big enough, so no preview of
            // them is kept on the device and the story takes them from the cloud
            Map<String, byte[]> pictures = new HashMap<>();
            for (int i = 0; i < 5; i++) {
                byte[] jpeg = CloudPictures.image("jpg", 1600 + i, 1200);
                pictures.put(app.upload("picture", "beach" + i + ".jpg", "image/jpeg", jpeg), jpeg);
            }
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            GalleryChronologicalView gallery = GalleryGrid.shown(5);
            List<Long> firstPicked = picked(gallery, 0, 1);
            StoryProxy first = handedStory(app, firstPicked);
            StoryProxy second = handedStory(app, picked(gallery, 2, 3));
            List<Long> thirdPicked = picked(gallery, 4, 0);
            StoryProxy third = handedStory(app, thirdPicked);
            app.post("media?action=delete", "{\"data\":{\"ids\":[" + guid(app, thirdPicked.get(0)) + "]}}");
            FragmentActivity editor = startStories();
            try {
                List<Object> outcome = new ArrayList<>();
                ChoiceDialogController encoderError = export(editor, RealTimesGroup.fromStoryProxy(first), outcome,
                        R.string.stories_encoding_error_title);
                List<byte[]> fetched = new ArrayList<>();
                for (File file : AppSettings.getInstance().getAssetCacheDir(editor, false).listFiles()) {
                    fetched.add(Files.readAllBytes(file.toPath()));
                }
                for (Long id : firstPicked) {
                    assertTrue(fetched.stream().anyMatch(bytes -> Arrays.equals(pictures.get(guid(app, id)), bytes)));
                }
                endWithTheEncodersError(editor, encoderError, outcome);

                endWithTheEncodersError(editor, export(editor, RealTimesGroup.fromStoryProxy(second), outcome,
                        R.string.stories_encoding_error_title), outcome);
                SignedInApp.await(() -> !TransferManager.getInstance().hasPendingTransfers(), "the transfers' end");

                cancel(export(editor, RealTimesGroup.fromStoryProxy(third), outcome, R.string.stories_export_failed_title));
                assertTrue(outcome.get(2) instanceof ACMCloudException);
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
     * Exports the story and waits (its cloud photos are fetched on the download manager's threads)
     * for the dialog of the given title.
     */
    private static ChoiceDialogController export(FragmentActivity editor, RealTimesGroup group, List<Object> outcome,
                                                 int title) throws Exception {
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

    /** Cancelling the encoder's retry, then the story's own, ends the export with the encoder's error. */
    private static void endWithTheEncodersError(FragmentActivity editor, ChoiceDialogController encoderError,
                                                List<Object> outcome) {
        cancel(encoderError);
        cancel(exportFailed(editor));
        assertEquals("RealTimesCompositionEncoder failed: what=-3001 extra=-1",
                ((Throwable) outcome.get(outcome.size() - 1)).getMessage());
    }

    /**
     * Picks the gallery's pictures at the positions (a long press, then taps) and makes them a story
     * with the selection's Story action, which the RealTimes licence check refuses; their keys.
     */
    private static List<Long> picked(GalleryChronologicalView gallery, int... positions) throws Exception {
        ActionMode mode = GalleryGrid.selectAt(gallery, positions);
        List<Long> ids = new ArrayList<>(gallery.getPresenter().getSelectedItemIds());
        ShadowToast.reset();
        mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_playmontage, 0);
        String refused = gallery.getString(R.string.montage_play_error);
        SignedInApp.await(() -> refused.equals(ShadowToast.getTextOfLatestToast()), "the story's refusal");
        return ids;
    }

    /**
     * The story the app hands the RealTimes story editor for the picked pictures, as its montage
     * player makes it: the selection's items as its loader has them, in an ad-hoc story of its
     * default title.
     */
    private static StoryProxy handedStory(SignedInApp app, List<Long> ids) {
        RefreshablePlugin pictures = CloudPictures.gallery(app);
        List<com.altarel.realtimes.MediaItem> items = new LocalMediaItemSource(new LabelStoreImpl(pictures),
                new RemoteItemsProvider(pictures)).getItemsByIds(ids, pictures);
        return StoryFactory.createAdHocStory(items, app.controller().getSourceManager().getMessage("ad_hoc_movie_title_default"))
                .toStoryProxy();
    }

    private static String guid(SignedInApp app, Long id) {
        return MediaMetadataUtils.getGuid(MediaMetadataUtils.getItemByKey(id, CloudPictures.gallery(app).getActiveTable()));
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
}
