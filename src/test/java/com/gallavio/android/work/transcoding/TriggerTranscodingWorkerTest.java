package com.gallavio.android.work.transcoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;

import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.TranscodingRelation;
import app.platform.ServiceLocator;

import com.gallavio.testsupport.SignedInApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Playing a cloud video that is not transcoded yet schedules TriggerTranscodingWorker (as
 * VideoSourceHolderFragment does); once the network is up it asks the server to transcode the video
 * and records the request as pending ("P"); the server has it as pending too.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerTranscodingWorkerTest {

    @Test
    public void aCloudVideoGetsItsTranscodingRequested() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String guid = app.upload("video", "trip.mp4", "video/mp4", new byte[] {1, 2, 3, 4});
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            Long id = MediaMetadataUtils.findIdByGuid(guid, app.controller().getConnector().getSourceById(2048).getActiveTable());

            TriggerTranscodingWorker.schedule(RuntimeEnvironment.getApplication(), id, 2048);

            List<WorkInfo> works = SignedInApp.awaitWork(TriggerTranscodingWorker.class.getName());
            assertEquals(WorkInfo.State.SUCCEEDED, works.get(0).getState());
            assertEquals("P", new TranscodingRelation().getStatus(guid));
            assertTrue(app.get("media/video?action=get").contains("\"transcodingstatus\":\"P\""));
        }
    }
}
