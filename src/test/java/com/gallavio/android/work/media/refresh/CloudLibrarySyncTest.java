package com.gallavio.android.work.media.refresh;

import static org.junit.Assert.assertEquals;

import android.provider.MediaStore;

import androidx.work.WorkInfo;

import app.platform.ServiceLocator;

import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import mediasync.MediaSyncRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The items of the user's cloud library reach the local items tables of their sources: the app
 * enqueues RefreshWorker for a source (RefreshScheduler), WorkManager runs it, RefreshTrigger syncs
 * the source from the stand-in server. Each source gets only its own media types (the gallery its
 * pictures and videos, the files source its documents), and a picture already on the device (its
 * row from the device scan) becomes that cloud item rather than a second row.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLibrarySyncTest {

    @Test
    public void aRefreshListsWhatTheServerHolds() throws Exception {
        SignedInApp.startWorkManager();
        FakeMediaStore device = FakeMediaStore.install();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // A picture taken on this phone, scanned into the gallery, and already in the cloud.
            byte[] hill = {7, 8, 9, 10};
            File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hill.jpg");
            Files.write(photo.toPath(), hill);
            device.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "image/jpeg", 1700000000000L);
            new MediaSyncRunner(RuntimeEnvironment.getApplication()).run();
            String hillId = app.upload("picture", "hill.jpg", "image/jpeg", hill);
            String beach = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            String clip = app.upload("video", "clip.mp4", "video/mp4", new byte[] {4, 5});
            String notes = app.upload("file", "notes.pdf", "application/pdf", new byte[] {6});

            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            List<WorkInfo> works = SignedInApp.awaitWork("SingleRefreshWork");
            ServiceLocator.getRefreshScheduler().onItemSelected(256);
            works = SignedInApp.awaitWork("SingleRefreshWork", 2);

            assertEquals(2, works.stream().filter(w -> w.getState() == WorkInfo.State.SUCCEEDED).count());
            GallavioMediaSyncSource gallery = (GallavioMediaSyncSource)
                    app.controller().getConnector().getSourceById(2048).getSyncSource();
            assertEquals(Set.of("hill.jpg " + hillId, "beach.jpg " + beach, "clip.mp4 " + clip),
                    Set.copyOf(SignedInApp.rows(gallery.getItemsTable(), "name", "guid")));
            GallavioMediaSyncSource files = (GallavioMediaSyncSource)
                    app.controller().getConnector().getSourceById(256).getSyncSource();
            assertEquals(List.of("notes.pdf " + notes), SignedInApp.rows(files.getItemsTable(), "name", "guid"));
        }
    }

    @Test
    public void aLaterRefreshBringsOnlyTheServersChanges() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("bob")) {
            String beach = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");

            String hill = app.upload("picture", "hill.jpg", "image/jpeg", new byte[] {4, 5});
            app.post("media/picture?action=delete", "{\"data\":{\"ids\":[" + beach + "]}}");
            ServiceLocator.getRefreshScheduler().onItemsChecked(List.of(2048));
            List<WorkInfo> works = SignedInApp.awaitWork("SingleRefreshWork", 2);

            assertEquals(2, works.stream().filter(w -> w.getState() == WorkInfo.State.SUCCEEDED).count());
            GallavioMediaSyncSource gallery = (GallavioMediaSyncSource)
                    app.controller().getConnector().getSourceById(2048).getSyncSource();
            assertEquals(List.of("hill.jpg " + hill), SignedInApp.rows(gallery.getItemsTable(), "name", "guid"));
        }
    }
}
