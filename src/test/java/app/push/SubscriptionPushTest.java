/*
 * Signs in a test user, uploads one picture to the server, then delivers a data-only push of type
 * "subscription" to a freshly created listener service. It waits for the named refresh work and
 * then polls the gallery source's items table until the upload is listed. WorkManager is started
 * before sign-in and the push, and the try block closes the signed-in app at the end.
 */
package app.push;

import static org.junit.Assert.assertEquals;

import com.gallavio.android.GCMMessageListenerService;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.testsupport.SignedInApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A "subscription" push refreshes the user's sources: what the server holds reaches the gallery's
 * local items.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionPushTest {

    @Test
    public void subscriptionPushRefreshesTheGallery() throws Exception {
        // Started first, because awaitWork below waits on work that this WorkManager runs.
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("pushed")) {
            // The returned id is the server's identifier for the upload; the gallery row is
            // expected to carry it as its guid.
            String id = app.upload("picture", "lake.jpg", "image/jpeg", new byte[] {7, 8, 9});
            Robolectric.buildService(GCMMessageListenerService.class).create().get()
                    .onMessageReceived(new RemoteMessage(Map.of("type", "subscription"), null));
            SignedInApp.awaitWork("SingleRefreshWork");
            GallavioMediaSyncSource gallery = (GallavioMediaSyncSource)
                    app.controller().getConnector().getSourceById(2048).getSyncSource();
            // Each row is rendered as name and guid joined by a space, so the one expected row is
            // "lake.jpg <id>"; any other or missing row keeps the wait going.
            SignedInApp.await(() -> {
                try {
                    return SignedInApp.rows(gallery.getItemsTable(), "name", "guid").equals(List.of("lake.jpg " + id));
                } catch (Exception e) {
                    // The lambda may not throw checked exceptions, so a failed query is rethrown
                    // as an AssertionError.
                    throw new AssertionError(e);
                }
            }, "the pushed refresh");
        }
    }
}
