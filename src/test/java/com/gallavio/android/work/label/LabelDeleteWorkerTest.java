package com.gallavio.android.work.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.work.WorkInfo;

import app.platform.ServiceLocator;

import com.gallavio.client.controller.LabelActionsHandler;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.testsupport.SignedInApp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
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
            String album = call(app, "label?action=save", "{\"data\":{\"name\":\"Trip\",\"items\":[" + item + "]}}")
                    .replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            ServiceLocator.getMediaController().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            // As a labels push message does (LabelPushHandler).
            new LabelsSyncManager().syncLabels();
            Label label = app.controller().getLabels().getLabelByGuid(album);
            assertNotNull(label);

            LabelActionsHandler.removeLabel(label, null, false);

            List<WorkInfo> works = SignedInApp.awaitWork(LabelDeleteWorker.class.getName());
            assertEquals(WorkInfo.State.SUCCEEDED, works.get(0).getState());
            assertNull(app.controller().getLabels().getLabel(label.getId()));
            assertFalse(call(app, "label?action=get", "{\"data\":{}}").contains("Trip"));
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
