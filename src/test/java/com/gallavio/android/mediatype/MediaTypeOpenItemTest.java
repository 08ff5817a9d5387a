/*
 * Uploads one item for each of three types, refreshes its source, and opens it through the sync
 * manager's showPreviewer. It starts the viewer from the intent that call produces and reads the
 * viewer's private presenter by reflection. Each case is checked as the presenter's class name
 * plus the current item's name. The audio case first registers a real BackgroundMusicPlayerService
 * binder so the track screen can bind.
 */
package com.gallavio.android.mediatype;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.SingleItemQueryResultProvider;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.storage.StorageRecord;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each media type (picture, video, audio) opens its item: the library view hands the item to
 * AndroidDisplayManager.showPreviewer, the viewer asks the item's media type for its open
 * controller (MediaTypePlugin.getSourceConfig), which loads the item (its current item).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTypeOpenItemTest {

    @Test
    public void eachMediaTypeOpensItsItemInTheViewer() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("types")) {
            // The same source id is passed to the refresh and to the source lookup inside open.
            assertEquals("PictureScreenController beach.jpg", open(app, 2048, "picture", "beach.jpg", "image/jpeg"));
            assertEquals("OpenItemController trip.mp4", open(app, 2048, "video", "trip.mp4", "video/mp4"));
            // Robolectric binds no service itself: the player service the track screen binds to answers with its own binder.
            BackgroundMusicPlayerService player = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), BackgroundMusicPlayerService.class), player.onBind(new Intent()));
            // Registered after the first two cases, so only this case depends on the binder.
            assertEquals("OpenTrackScreenController song.mp3", open(app, 512, "audio", "song.mp3", "audio/mpeg"));
        }
    }

    /**
     * Running count of SingleRefreshWork runs awaited so far; it is static so it carries across
     * open calls, reaching 1, 2 and 3 in the three cases.
     */
    private static int refreshes;

    /**
     * Uploads the item, refreshes sourceId, maps the returned guid to its local id in the source's
     * active table, opens it at position 0 of a one-item provider, and returns e.g.
     * "PictureScreenController beach.jpg".
     */
    private static String open(SignedInApp app, int sourceId, String type, String name, String mime) throws Exception {
        String guid = app.upload(type, name, mime, new byte[] {1, 2, 3});
        ServiceLocator.getRefreshScheduler().onItemSelected(sourceId);
        // Incremented before the call, so each case waits for one more completed refresh than the
        // last.
        SignedInApp.awaitWork("SingleRefreshWork", ++refreshes);
        RefreshablePlugin source = app.controller().getConnector().getSourceById(sourceId);
        Long id = MediaMetadataUtils.findIdByGuid(guid, source.getActiveTable());
        ScreenRoute.forgetStarted();
        app.controller().getSyncManager().showPreviewer(source, new SingleItemQueryResultProvider(id, sourceId), 0, null, null);
        Intent intent = ScreenRoute.awaitNextStarted();
        AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(intent).get();
        // The presenter field is private, so it is read by reflection; renaming it makes
        // getDeclaredField throw NoSuchFieldException.
        java.lang.reflect.Field field = AndroidOpenItemScreen.class.getDeclaredField("presenter");
        field.setAccessible(true);
        OpenItemScreenController presenter = (OpenItemScreenController) field.get(viewer);
        StorageRecord item = presenter.getCurrentItem();
        // The name is read by the "name" field's index in the item record.
        return presenter.getClass().getSimpleName() + " " + item.getString(item.getFieldIndex("name"));
    }
}
