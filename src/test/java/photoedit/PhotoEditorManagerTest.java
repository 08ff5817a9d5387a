/*
 * Checks how PhotoEditorManager handles the editor's result. Each test gets a fresh server,
 * pointed to by the sync URL, and a bus listener that keeps the last PhotoEditedBusMessage; both
 * are undone in tearDown. The first test hands over a real JPEG and an in-memory origin record,
 * then reads the new library item by the announced photo id. The second test hands over an intent
 * with no image path and checks that nothing is announced or added.
 */
package photoedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.photoedit.PhotoEditedBusMessage;
import com.gallavio.util.bus.BusMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import eventbus.BusListener;
import eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.StandInServer;

/**
 * The photo editor's result (its RESULT_IMAGE_PATH extra) saved back into the library as a new picture,
 * as PictureSourceHolderFragment.onActivityResult hands it to PhotoEditorManager. The editor itself
 * (PhotoEditorActivity) can't open here: its SettingsList needs the SDK's generated IMGLYEvents.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorManagerTest {

    /**
     * JUnit builds a new instance for each test, so these fields, and the captured message in
     * particular, start fresh every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final RefreshablePlugin cache = Controller.getInstance().getConnector().getSourceById(2048);
    private final AtomicReference<PhotoEditedBusMessage> edited = new AtomicReference<>();
    private final BusListener listener = new BusListener() {
        @Override
        public void onBusMessage(BusMessage message) {
            // The listener is registered only for PhotoEditedBusMessage, so the cast is on that
            // type.
            edited.set((PhotoEditedBusMessage) message);
        }
    };
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        server.start();
        // The manager's save goes through the configured sync URL, so it must point at this test's
        // server before any result is handled.
        Controller.getInstance().getConfiguration().setCustomSyncUrl(server.getBaseUrl());
        EventBus.getInstance().register(PhotoEditedBusMessage.class, listener);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister(PhotoEditedBusMessage.class, listener);
        server.stop();
    }

    @Test
    public void theEditedPictureIsAddedWithTheOriginalsDatesAndFolder() throws Exception {
        // A real 64 by 48 JPEG is written, so the manager has a decodable image at the path in the
        // extra.
        File result = new File(app.getCacheDir(), "IMG_1_1.jpg");
        try (FileOutputStream out = new FileOutputStream(result)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Table table = cache.getActiveTable();
        // The origin record carries only the two dates and the folder id 7 that the added picture
        // must copy.
        StorageRecord origin = table.newRecord();
        origin.put(origin.indexOf("creation_date"), 1600000000000L);
        origin.put(origin.indexOf("modification_date"), 1600000001000L);
        origin.put(origin.indexOf("parent_folder_id"), 7L);

        PhotoEditorManager.create(cache).handleEditResult(
                new Intent().putExtra("RESULT_IMAGE_PATH", result.getPath()), app, 0, null, origin);
        // The save finishes off the test thread and is announced on the main looper, so the looper
        // has to be pumped until the message arrives.
        awaitEdited();

        // The announced photo id is the key used to find the new record in the same active table.
        StorageRecord added = MediaMetadataUtils.getItemByKey(edited.get().getPhotoId(), table);
        assertEquals("IMG_1_1.jpg", MediaMetadataUtils.getName(added));
        assertEquals("picture", MediaMetadataUtils.getMediaTypeRaw(added));
        assertEquals(1600000000000L, added.getLong(added.indexOf("creation_date")));
        assertEquals(1600000001000L, added.getLong(added.indexOf("modification_date")));
        assertEquals(7L, added.getLong(added.indexOf("parent_folder_id")));
        assertFalse(edited.get().isEdited());
        // From Android Q on, only the MediaStore copy is kept.
        assertFalse(result.exists());
    }

    @Test
    public void aResultWithoutAnImageAddsNothing() throws Exception {
        // The record count before the call is the baseline, because the table may already hold
        // rows.
        int before = cache.getActiveTable().getAllRecords().size();

        PhotoEditorManager.create(cache).handleEditResult(new Intent(), app, 0, null, cache.getActiveTable().newRecord());
        // One idle of the main looper lets anything the call posted run before the test checks
        // that nothing was announced.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertNull(edited.get());
        assertEquals(before, cache.getActiveTable().getAllRecords().size());
    }

    /** Runs the main looper until the edited picture is announced, for up to 1.5 s. */
    private void awaitEdited() throws Exception {
        // The loop stops as soon as the message is set; if it never arrives, the reference stays
        // null and the caller fails on reading it.
        for (int i = 0; i < 150 && edited.get() == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
