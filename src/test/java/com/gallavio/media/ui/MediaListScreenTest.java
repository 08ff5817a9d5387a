/*
 * Checks the shared-link screen end to end against the test server. It saves two picture records
 * with modification dates 5000 and 1000 and creates a set holding them, newer first. It then opens
 * MediaListScreen for that set and runs the main looper and layout until two rows appear. Finally
 * it checks that the rows read oldest first, that the title is "Trip", and that tapping a row
 * starts the previewer. The helper call posts JSON with Basic credentials and returns the first
 * numeric "id" in the reply.
 */
package com.gallavio.media.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.testsupport.SignedInApp;
import com.gallavio.ui.itempreviewer.MediaItemPreviewActivity;
import com.gallavio.zefiro.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.media.LinkItemsLoader;

/**
 * The shared-link screen: MediaListScreen, opened with the Intent the app builds for a link,
 * lists the link's items from the server, oldest first, and a tapped item opens in the previewer.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaListScreenTest {

    @Test
    public void listsTheItemsOfASharedLinkOldestFirstAndOpensATappedOne() throws Exception {
        // The try-with-resources closes the signed-in app when the test ends, even when an
        // assertion fails.
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String newer = saveItem(app, "newer.jpg", 5000);
            String older = saveItem(app, "older.jpg", 1000);
            // The set lists the newer item first, so the expected oldest-first order must come
            // from the screen, not from insertion order.
            String link = call(app, "/sapi/media/set?action=create",
                    "{\"data\":{\"set\":{\"items\":[" + newer + "," + older + "]}}}");

            // The link id can be parsed as a long because call returns only the digits its regex
            // captured.
            Intent intent = MediaListScreen.IntentFactory.createIntent(RuntimeEnvironment.getApplication(),
                    MediaListScreen.MediaListScreenOptions.Companion.create("Trip"),
                    LinkItemsLoader.Factory.createLoaderInfo(Long.parseLong(link)));
            MediaListScreen screen = Robolectric.buildActivity(MediaListScreen.class, intent).setup().get();
            RecyclerView list = screen.findViewById(R.id.media_list_recyclerview);
            long end = System.currentTimeMillis() + SignedInApp.PATIENCE_MS;
            // The loop polls until an adapter is attached and at least two rows exist, or until
            // PATIENCE_MS has passed; on timeout the assertion below reports the rows that were
            // found.
            while ((list.getAdapter() == null || list.getChildCount() < 2) && System.currentTimeMillis() < end) {
                // Idling the main looper runs posted work, and the fixed 1080x1920 measure and
                // layout make the RecyclerView create its child views.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                list.measure(1080, 1920);
                list.layout(0, 0, 1080, 1920);
                // The short sleep gives loading that runs off the main thread time to progress
                // between polls.
                Thread.sleep(10);
            }
            List<String> names = new ArrayList<>();
            // Rows are read in child order, which is their order on screen.
            for (int i = 0; i < list.getChildCount(); i++) {
                names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
            }
            assertEquals(List.of("older.jpg", "newer.jpg"), names);
            assertEquals("Trip", screen.getTitle().toString());

            // Tapping an item opens it in the item previewer.
            list.getChildAt(0).performClick();
            // If no activity was started, opened is null and the next line fails with a
            // NullPointerException.
            Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MediaItemPreviewActivity.class.getName(), opened.getComponent().getClassName());
        }
    }

    private static String saveItem(SignedInApp app, String name, long modified) throws Exception {
        return call(app, "/sapi/upload/picture?action=save-metadata", "{\"data\":{\"name\":\"" + name
                + "\",\"contenttype\":\"image/jpeg\",\"size\":10,\"modificationdate\":" + modified + "}}");
    }

    /** Posts JSON as the signed-in user and answers the "id" of the reply. */
    private static String call(SignedInApp app, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // Basic credentials are the Base64 of "user:password" in UTF-8.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((app.user + ":password").getBytes(StandardCharsets.UTF_8)));
        // The body is written and its stream closed before the reply is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The "\A" delimiter makes the whole reply a single token; next() throws if the reply is
        // empty.
        String reply = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The pattern takes the first "id" with an optional quote before its digits, so both
        // {"id":"42"} and {"id":42} give "42".
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"?(\\d+)").matcher(reply);
        if (!id.find()) {
            throw new AssertionError(reply);
        }
        return id.group(1);
    }
}
