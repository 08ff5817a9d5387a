package com.gallavio.android.work.media.refresh;

import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;

import app.platform.ServiceLocator;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.testsupport.SignedInApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A picture in the user's cloud library reaches the gallery's local items table: the app enqueues
 * RefreshWorker for the gallery (RefreshScheduler), WorkManager runs it, RefreshTrigger syncs the
 * source from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLibrarySyncTest {

    @Test
    public void aRefreshListsWhatTheServerHolds() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String id = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});

            ServiceLocator.getMediaController().onItemSelected(2048);
            List<WorkInfo> works = SignedInApp.awaitWork("SingleRefreshWork");

            assertEquals(WorkInfo.State.SUCCEEDED, works.get(0).getState());
            GallavioMediaSyncSource gallery = (GallavioMediaSyncSource)
                    app.controller().getConnector().getSourceById(2048).getSyncSource();
            assertEquals(List.of("beach.jpg " + id), SignedInApp.rows(gallery.getItemsTable(), "name", "guid"));
        }
    }

    @Test
    public void aLaterRefreshBringsOnlyTheServersChanges() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("bob")) {
            String beach = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            ServiceLocator.getMediaController().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");

            String hill = app.upload("picture", "hill.jpg", "image/jpeg", new byte[] {4, 5});
            app.post("media/picture?action=delete", "{\"data\":{\"ids\":[" + beach + "]}}");
            ServiceLocator.getMediaController().onItemsChecked(List.of(2048));
            List<WorkInfo> works = SignedInApp.awaitWork("SingleRefreshWork", 2);

            assertEquals(2, works.stream().filter(w -> w.getState() == WorkInfo.State.SUCCEEDED).count());
            GallavioMediaSyncSource gallery = (GallavioMediaSyncSource)
                    app.controller().getConnector().getSourceById(2048).getSyncSource();
            assertEquals(List.of("hill.jpg " + hill), SignedInApp.rows(gallery.getItemsTable(), "name", "guid"));
        }
    }
}
