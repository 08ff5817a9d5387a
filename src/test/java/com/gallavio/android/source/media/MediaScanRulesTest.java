package com.gallavio.android.source.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.provider.MediaStore;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.StandardBackup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sync.refresh.RefreshablePlugin;
import mediametadata.ItemLookup;
import mediasync.MediaSyncRunner;
import server.StandInServer;

/**
 * Rules of the device media scan: each source takes only the provider's items of its own media
 * types, a repeated scan adds nothing twice, looking up a name no item has finds nothing, and a
 * song keeps the provider's genre.
 * (One test: the app's singletons outlive a test in the same JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScanRulesTest {

    @Test
    public void eachSourceTakesItsOwnTypesOnceAndUnknownNamesFindNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FakeMediaStore store = FakeMediaStore.install();
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file(context, "beach.jpg"), "image/jpeg", 1_000_000L);
        store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file(context, "song.mp3"), "audio/mpeg", 2_000_000L);
        store.inGenre("Jazz");
        RefreshablePlugin gallery = AppInitializer.getInstanceCompat(context).getController().getConnector().getSourceById(2048);
        RefreshablePlugin music = AppInitializer.getInstanceCompat(context).getController().getConnector().getSourceById(512);

        StandInServer server = SignedInApp.startServer();
        try {
            StandardBackup.chosen(); // the user has chosen to back up the device
            new MediaSyncRunner(context).run();
            new MediaSyncRunner(context).run();
            music.getFilter().scan(new MediaScannerOptions()).blockingAwait();
        } finally {
            server.stop();
        }

        Table pictures = gallery.getActiveTable();
        assertEquals(1, ItemLookup.countItems("name", "beach.jpg", pictures));
        assertNull(ItemLookup.findItemByName("song.mp3", pictures));
        assertNotNull(ItemLookup.findItemByName("song.mp3", music.getActiveTable()));
        assertNull(ItemLookup.findItemByName("beach.jpg", music.getActiveTable()));
        // The song's genre is the provider's genre of that song.
        assertEquals(java.util.Arrays.asList("song.mp3 Jazz"), SignedInApp.rows(music.getActiveTable(), "name", "trackGenre"));
    }

    private static File file(Context context, String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        }
        return file;
    }
}
