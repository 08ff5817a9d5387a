/*
 * Signs a user in, uploads one picture to the server, refreshes source 2048 so that picture
 * appears in its local table, then marks the table's first row as a favourite and waits for the
 * metadata work. The test then checks three things: the work succeeded, the server's copy reports
 * favorite true, and the local row reads name beach.jpg, favorite 1, dirty 0.
 */
package com.gallavio.android.work.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;

import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.FavoriteUtil;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.SignedInApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A BasicNetworkWorker at work: marking a synced picture as favourite makes the app enqueue
 * SaveMetadataWorker, which saves the flag on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveMetadataWorkerTest {

    @Test
    public void aFavouriteReachesTheServer() throws Exception {
        SignedInApp.startWorkManager();
        // try-with-resources calls close() on the signed-in app even when an assertion fails.
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            // The refresh must finish first, or the gallery's table may have no row for firstKey
            // to read.
            SignedInApp.awaitWork("SingleRefreshWork");
            RefreshablePlugin gallery = app.controller().getConnector().getSourceById(2048);

            // Setting the flag on the item with the first key is what makes the app enqueue the
            // metadata work.
            FavoriteUtil.setFavorite(firstKey(gallery.getActiveTable()), gallery, true);
            WorkInfo work = SignedInApp.awaitWork(SaveMetadataWorker.class.getName()).get(0);

            assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
            // The response body is passed as the assertion message, so a failure shows what the
            // server returned.
            assertTrue(app.get("media/picture?action=get"), app.get("media/picture?action=get").contains("\"favorite\":true"));
            // Saved: the local item is no longer dirty and keeps its other fields.
            assertEquals(List.of("beach.jpg 1 0"), SignedInApp.rows(gallery.getActiveTable(), "name", "favorite", "dirty"));
        }
    }

    /**
     * Returns the key of the first record the cursor yields, cast to Long. With a single uploaded
     * picture, that record is beach.jpg. The cursor is closed, but the table is left open.
     */
    private static long firstKey(Table table) throws Exception {
        table.open();
        RecordCursor cursor = table.selectAll();
        long key = (Long) cursor.nextElement().getKey();
        cursor.close();
        return key;
    }
}
