/*
 * Drives an album deletion end to end: a signed-in user uploads one picture, gets an album named
 * "Trip" holding it, and deletes that album through the app's handler. The test then waits for
 * LabelDeleteWorker and checks three things: the work succeeded, the device's labels no longer
 * hold the album's id, and the server's label listing no longer names it.
 */
package com.gallavio.android.work.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.work.WorkInfo;

import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.source.Label;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.SignedInApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Deleting an album in the app (LabelActionsHandler.removeLabel) enqueues LabelDeleteWorker, which
 * deletes it on the server and then from the device's labels table.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelDeleteWorkerTest {

    @Test
    public void aDeletedAlbumLeavesServerAndDevice() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String item = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            Label label = Albums.synced(app, "Trip", item);
            // The album has to exist here first, or the two absence checks at the end would pass
            // even if nothing was deleted.
            assertNotNull(label);

            LabelActionsHandler.removeLabel(label, null, false);

            List<WorkInfo> works = SignedInApp.awaitWork(LabelDeleteWorker.class.getName());
            assertEquals(WorkInfo.State.SUCCEEDED, works.get(0).getState());
            // These checks run only after the work reports SUCCEEDED, so they see its result and
            // do not race it.
            assertNull(app.controller().getLabels().getLabel(label.getId()));
            assertFalse(app.post("label?action=get", "{\"data\":{}}").contains("Trip"));
        }
    }
}
