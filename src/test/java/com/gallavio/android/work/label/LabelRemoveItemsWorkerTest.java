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
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.testsupport.SignedInApp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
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
            String album = call(app, "label?action=save", "{\"data\":{\"name\":\"Trip\",\"items\":[" + item + "]}}")
                    .replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            ServiceLocator.getMediaController().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            // As a labels push message does (LabelPushHandler).
            new LabelsSyncManager().syncLabels();
            Label label = app.controller().getLabels().getLabelByGuid(album);
            assertNotNull(label);

            RefreshablePlugin gallery = app.controller().getConnector().getSourceById(2048);
            Long id = MediaMetadataUtils.findIdByGuid(item, gallery.getActiveTable());
            new RemoveFromLabelHandler(gallery, ServiceLocator.getNetworkMonitor()).removeFromLabel(new Vector<>(List.of(id)), label, null);

            List<WorkInfo> works = SignedInApp.awaitWork(LabelRemoveItemsWorker.class.getName());
            assertEquals(WorkInfo.State.SUCCEEDED, works.get(0).getState());
            assertTrue(call(app, "label?action=get", "{\"data\":{}}").contains("\"items\":[]"));
        }
    }

    /** A call of the user's other device to the server. */
    private static String call(SignedInApp app, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.getBaseUrl() + "/sapi/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((app.user + ":password").getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
