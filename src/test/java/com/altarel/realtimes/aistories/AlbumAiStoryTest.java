package com.altarel.realtimes.aistories;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.os.Looper;

import app.platform.ServiceLocator;

import codec.Base64Codec;

import com.altarel.IMP.realtimes.aistories.TagsProviderServiceLocator;
import com.gallavio.android.activities.AndroidAlbumView;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * An album's montage of curated photos (curation info kept with the cloud items) is made an AI
 * story: the story's hero photos are tagged by the photo tagging service (the SDK's service can't
 * be had: the test stands for it) and matched against the story templates, before the RealTimes
 * player refuses to play it (no SDK key: the licence check stays in force).
 */
@RunWith(RobolectricTestRunner.class)
// Legacy graphics: under load Robolectric's native graphics aborted this test's JVM (exit 134), as
// it did GetContentRulesTest's; the test draws nothing.
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@LazyApplication(LazyLoad.ON) // the app reads the server's version (clientproperties of items) at its start
public class AlbumAiStoryTest {

    private static final String CURATION = "{\"signature\":\"0a0b0c0d\",\"score\":\"0.8\",\"sharpness\":\"0.5\","
            + "\"facesscore\":\"0.1\",\"version\":\"1c\",\"isnonpersonal\":false}";

    @Test
    public void theAlbumsCuratedPhotosAreTaggedForTheStoryBeforeThePlayerRefuses() throws Exception {
        List<String> tagged = Collections.synchronizedList(new ArrayList<>());
        TagsProviderServiceLocator.setTagsProvider(item -> {
            tagged.add(Uri.parse(item.getIdentifier()).getQueryParameter("fdoid"));
            return Arrays.asList(new Tag("beach", 90f), new Tag("sea", 90f), new Tag("sand", 90f));
        });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("aistory")) {
            List<String> photos = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                String id = app.upload("picture", "beach" + i + ".jpg", "image/jpeg", new byte[] {1, 2, 3});
                app.post("upload/picture?action=save-metadata", "{\"data\":{\"id\":" + id + ",\"creationdate\":"
                        + (1700000000000L + i * 60000L) + ",\"clientproperties\":[{\"name\":\"curationinfo\",\"value\":\""
                        + Base64Codec.encodeToString(CURATION.getBytes(), false) + "\"}]}}");
                photos.add(id);
            }
            String guid = app.post("label?action=save", "{\"data\":{\"name\":\"Seaside\",\"items\":["
                    + String.join(",", photos) + "]}}").replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            new LabelsSyncManager().syncLabels();
            Label album = app.controller().getLabels().getLabelByGuid(guid);

            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().openLabel(album, false);
            AndroidAlbumView screen = ScreenRoute.<AndroidAlbumView>start(ScreenRoute.awaitNextStarted()).get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            screen.findViewById(R.id.cover_items_play_montage).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            assertEquals(photos.size(), tagged.size());
            assertEquals(photos.size(), tagged.stream().distinct().filter(photos::contains).count());
            assertEquals("The story could not be played", ShadowToast.getTextOfLatestToast());
        } finally {
            TagsProviderServiceLocator.setTagsProvider(null);
        }
    }
}
