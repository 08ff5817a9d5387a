package com.gallavio.android.work.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.work.WorkInfo;

import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.source.AbstractSource;
import com.gallavio.client.source.Label;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Stopping the sharing of an album (ExternalServiceHandler.removeShare, as the album's confirmed
 * "stop sharing" calls it) runs LabelRemoveShareWorker, which tells the user in the words of the
 * album's source; the server takes the album out of its sets and the work ends done.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelRemoveShareWorkerTest {

    @Test
    public void stoppingTheSharingOfAnAlbumIsToldInWords() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String item = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            Label label = Albums.synced(app, "Trip", item);
            assertNotNull(label);

            AbstractSource gallery = (AbstractSource) app.controller().getConnector().getSourceById(2048);
            new ExternalServiceHandler(app.controller()).removeShare(label, gallery);

            // The worker tells the user as it starts, before it asks the server.
            SignedInApp.await(() -> ShadowToast.getTextOfLatestToast() != null, "the toast");
            assertEquals("The album is no longer shared.", ShadowToast.getTextOfLatestToast());
            // The server takes the album out of its sets, and the work ends done.
            assertEquals(WorkInfo.State.SUCCEEDED,
                    SignedInApp.awaitWork(LabelRemoveShareWorker.class.getName()).get(0).getState());
        }
    }
}
