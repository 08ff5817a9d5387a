/*
 * Removes the only picture from a synced album through RemoveFromLabelHandler. The test waits for
 * LabelRemoveItemsWorker, then checks that the work succeeded and that the server's listing of the
 * album shows an empty items array.
 */
package com.gallavio.android.work.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import androidx.work.WorkInfo;

import app.platform.ServiceLocator;

import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.RemoveFromLabelHandler;
import com.gallavio.client.source.Label;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.SignedInApp;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Removing a picture from an album in the app (RemoveFromLabelHandler, as the album screen's
 * controllers call it) enqueues LabelRemoveItemsWorker, which takes it out of the album on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelRemoveItemsWorkerTest {

    @Test
    public void aPictureRemovedFromAnAlbumLeavesItOnTheServer() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String item = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            Label label = Albums.synced(app, "Trip", item);
            assertNotNull(label);

            // The gallery source is the one whose active table holds the uploaded picture's row.
            RefreshablePlugin gallery = app.controller().getConnector().getSourceById(2048);
            // The handler takes the device's row ids, not server guids, so the uploaded item's
            // guid is first looked up in that table.
            Long id = MediaMetadataUtils.findIdByGuid(item, gallery.getActiveTable());
            new RemoveFromLabelHandler(gallery, ServiceLocator.getLabelWorkScheduler()).removeFromLabel(new Vector<>(List.of(id)), label, null);

            List<WorkInfo> works = SignedInApp.awaitWork(LabelRemoveItemsWorker.class.getName());
            assertEquals(WorkInfo.State.SUCCEEDED, works.get(0).getState());
            // The check compares the exact JSON text, with no space inside the brackets, so any
            // other formatting of the server's reply fails it.
            assertTrue(app.post("label?action=get", "{\"data\":{}}").contains("\"items\":[]"));
        }
    }
}
